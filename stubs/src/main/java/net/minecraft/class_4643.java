// Stand-in for Minecraft's a tree feature config (intermediary class_4643): TODO.
package net.minecraft;

public class class_4643 implements class_3037 {
}
