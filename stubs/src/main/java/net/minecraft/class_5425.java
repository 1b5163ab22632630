// Stand-in for Minecraft's server world access (intermediary class_5425): gives the server world behind it.
package net.minecraft;

public interface class_5425 extends class_1936 {
    class_3218 method_8410();
}
