// Stand-in for Minecraft's structure lookups of a world (intermediary class_5138): vanilla structures are not rebuilt, so none are found.
package net.minecraft;

public class class_5138 {
}
