// Stand-in for Minecraft's tree decorator (intermediary class_4662): a marker.
package net.minecraft;

public abstract class class_4662 {
}
