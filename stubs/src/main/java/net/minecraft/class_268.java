// Stand-in for Minecraft's scoreboard team (intermediary class_268): a name and its member names.
package net.minecraft;

import java.util.LinkedHashSet;
import java.util.Set;

public class class_268 {
    private final String name;
    final Set<String> members = new LinkedHashSet<>();

    class_268(String name) {
        this.name = name;
    }

    public String method_1197() {
        return name;
    }

    @Override
    public String toString() {
        return "Team{" + name + "}";
    }
}
