// Stand-in for Minecraft's a server world (intermediary class_3218): TODO.
package net.minecraft;

public class class_3218 extends class_1937 implements class_5281 {
}
