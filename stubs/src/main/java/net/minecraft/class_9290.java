// Stand-in for Minecraft's item lore (intermediary class_9290): the lore lines.
package net.minecraft;

import java.util.List;

public record class_9290(List<class_2561> comp_2400) {
}
