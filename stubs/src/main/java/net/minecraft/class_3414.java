// Stand-in for Minecraft's a sound (intermediary class_3414): TODO.
package net.minecraft;

public class class_3414 {
}
