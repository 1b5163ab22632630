// Stand-in for Minecraft's a world save folder (intermediary class_5218): TODO.
package net.minecraft;

public final class class_5218 {
}
