// Stand-in for Minecraft's advancement with its id (intermediary class_8779): the id.
package net.minecraft;

public record class_8779(class_2960 comp_1919) {
}
