// Stand-in for Minecraft's terrain blender (intermediary class_6748): no blending.
package net.minecraft;

public class class_6748 {
}
