// Stand-in for Minecraft's a bat (intermediary class_1420): TODO.
package net.minecraft;

public class class_1420 extends class_1308 {
}
