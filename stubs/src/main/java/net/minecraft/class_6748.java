// Stand-in for Minecraft's a terrain blender (intermediary class_6748): TODO.
package net.minecraft;

public class class_6748 {
}
