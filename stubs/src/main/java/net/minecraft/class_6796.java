// Stand-in for Minecraft's placed feature (intermediary class_6796): a configured feature and its placement rules.
package net.minecraft;

import java.util.List;

public record class_6796(class_6880<class_2975<?, ?>> comp_334, List<class_6797> comp_335) {
}
