// Stand-in for Minecraft's a world region being generated (intermediary class_3233): TODO.
package net.minecraft;

public abstract class class_3233 implements class_5281 {
}
