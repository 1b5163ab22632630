// Stand-in for Minecraft's world that structures write into (intermediary class_5281): adds the world seed.
package net.minecraft;

public interface class_5281 extends class_5425 {
    long method_8412();
}
