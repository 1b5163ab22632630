// Stand-in for Minecraft's a structure placement (intermediary class_6874): TODO.
package net.minecraft;

public abstract class class_6874 {
}
