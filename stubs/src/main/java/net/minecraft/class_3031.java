// Stand-in for Minecraft's a feature (intermediary class_3031): TODO.
package net.minecraft;

public abstract class class_3031<FC extends class_3037> {
}
