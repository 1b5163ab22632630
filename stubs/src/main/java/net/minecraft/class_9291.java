// Stand-in for Minecraft's lodestone compass target (intermediary class_9291): a target spot and whether a lodestone is tracked.
package net.minecraft;

import java.util.Optional;

public record class_9291(Optional<class_4208> comp_2402, boolean comp_2403) {
}
