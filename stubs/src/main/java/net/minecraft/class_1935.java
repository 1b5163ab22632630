// Stand-in for Minecraft's item-like (intermediary class_1935): something that gives an item.
package net.minecraft;

public interface class_1935 {
    class_1792 method_8389();
}
