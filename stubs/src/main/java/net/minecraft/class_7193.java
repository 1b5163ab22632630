// Stand-in for Minecraft's GeneratorOptionsHolder (intermediary class_7193): the options a world is created with (none kept here).
package net.minecraft;

public final class class_7193 {
}
