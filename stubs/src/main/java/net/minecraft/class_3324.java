// Stand-in for Minecraft's player list (intermediary class_3324): the joined players.
package net.minecraft;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_3324 {
    private final List<class_3222> players = new CopyOnWriteArrayList<>();

    public List<class_3222> method_14571() {
        return players;
    }

    public class_3222 method_14602(UUID id) {
        for (class_3222 player : players) {
            if (player.method_5667().equals(id)) return player;
        }
        return null;
    }

    public class_3222 method_14566(String name) {
        for (class_3222 player : players) {
            if (player.method_5820().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    public int method_14574() {
        return players.size();
    }

    /** Sends a message to every player. */
    public void method_43514(class_2561 message, boolean overlay) {
        for (class_3222 player : players) player.method_7353(message, overlay);
    }

    private int viewDistance = 10;

    public int method_14568() {
        return viewDistance;
    }

    public void method_14608(int viewDistance) {
        // Only the stored number changes here. Minecraft also passes the new distance on to the
        // worlds and the players.
        this.viewDistance = viewDistance;
    }
}
