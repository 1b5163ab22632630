// Stand-in for Minecraft's world-spawn packet (intermediary class_2759): the spawn spot and angle.
package net.minecraft;

public record class_2759(class_2338 comp_3225, float comp_3226) implements class_2596<Object> {
}
