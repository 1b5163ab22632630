// Stand-in for Minecraft's an integer provider (intermediary class_6017): TODO.
package net.minecraft;

public abstract class class_6017 {
}
