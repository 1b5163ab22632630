// Stand-in for Minecraft's world region being generated (intermediary class_3233): only ever handed to generators here.
package net.minecraft;

public abstract class class_3233 implements class_5281 {
}
