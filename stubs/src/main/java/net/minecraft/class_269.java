// Stand-in for Minecraft's scoreboard (intermediary class_269): teams by name and each player's team.
package net.minecraft;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class class_269 {
    private final Map<String, class_268> teams = new LinkedHashMap<>();

    public synchronized class_268 method_1153(String name) {
        return teams.get(name);
    }

    public synchronized class_268 method_1171(String name) {
        return teams.computeIfAbsent(name, class_268::new);
    }

    public synchronized Collection<class_268> method_1159() {
        return List.copyOf(teams.values());
    }

    public synchronized boolean method_1172(String player, class_268 team) {
        teamOf(player);
        for (class_268 t : teams.values()) t.members.remove(player);
        return team.members.add(player);
    }

    public synchronized class_268 teamOf(String player) {
        for (class_268 team : teams.values()) {
            if (team.members.contains(player)) return team;
        }
        return null;
    }
}
