// Stand-in for Minecraft's command source (intermediary class_2172): has a permission level.
package net.minecraft;

public interface class_2172 {
    boolean method_9259(int level);
}
