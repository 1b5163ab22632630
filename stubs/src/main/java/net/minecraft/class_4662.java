// Stand-in for Minecraft's a tree decorator (intermediary class_4662): TODO.
package net.minecraft;

public abstract class class_4662 {
}
