// Stand-in for Minecraft's chunk manager (intermediary class_2802): hands out chunks.
package net.minecraft;

public abstract class class_2802 {
    public abstract class_2791 method_12121(int x, int z, class_2806 status, boolean create);
}
