// Stand-in for Minecraft's advancement with its id (intermediary class_8779): the id, its criteria, and what chat
// says when a player makes it (null for none).
package net.minecraft;

import java.util.Set;

public record class_8779(class_2960 comp_1919, Set<String> criteria, String announcement) {
    public class_8779(class_2960 comp_1919) {
        this(comp_1919, Set.of(), null);
    }
}
