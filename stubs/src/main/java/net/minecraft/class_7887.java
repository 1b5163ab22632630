// Stand-in for Minecraft's the built-in registries (intermediary class_7887): TODO.
package net.minecraft;

public final class class_7887 {
}
