// Stand-in for Minecraft's title fade packet (intermediary class_5905): fade in, stay and fade out ticks.
package net.minecraft;

public record class_5905(int comp_2941, int comp_2942, int comp_2943) implements class_2596<Object> {
}
