// Stand-in for Minecraft's a network connection (intermediary class_2535): TODO.
package net.minecraft;

public class class_2535 {
}
