// Stand-in for Minecraft's world preset (intermediary class_7145): its dimensions by key.
package net.minecraft;

import java.util.Map;

public record class_7145(Map<class_5321<class_5363>, class_5363> comp_1025) {
}
