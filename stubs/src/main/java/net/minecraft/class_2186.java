// Stand-in for Minecraft's an entity/player command argument (intermediary class_2186): TODO.
package net.minecraft;

public class class_2186 {
}
