// Stand-in for Minecraft's where structure sets may start (intermediary class_7869): TODO.
package net.minecraft;

public class class_7869 {
}
