// Stand-in for Minecraft's a structure start (intermediary class_3449): TODO.
package net.minecraft;

public class class_3449 {
}
