// Stand-in for Minecraft's a feature placement rule (intermediary class_6797): TODO.
package net.minecraft;

public abstract class class_6797 {
}
