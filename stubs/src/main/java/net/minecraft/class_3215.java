// Stand-in for Minecraft's server chunk manager (intermediary class_3215): loaded chunks in a map, made on request, the
// chunk tickets asked for, and the chunk map.
package net.minecraft;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_3215 extends class_2802 {
    final class_3218 field_13945;
    public final class_3898 field_17254;
    private final class_2794 generator;
    private final Map<Long, class_2818> chunks = new ConcurrentHashMap<>();
    /** The tickets added, as "type x,z radius". */
    public final List<String> tickets = new CopyOnWriteArrayList<>();

    public class_3215(class_3218 world, class_2794 generator) {
        this.field_13945 = world;
        this.field_17254 = new class_3898(world);
        this.generator = generator;
    }

    public class_7138 method_41248() {
        return new class_7138(field_13945.method_8412());
    }

    public class_2794 method_12129() {
        return generator;
    }

    public class_1937 method_16434() {
        return field_13945;
    }

    /** Tells the players watching the chunk of a block change: the stand-in sends no chunk updates. */
    public void method_14128(class_2338 pos) {
    }

    /** Follows a player who moved to the chunks around it: the stand-in sends no chunks. */
    public void method_14096(class_3222 player) {
    }

    @Override
    public class_2791 method_12121(int x, int z, class_2806 status, boolean create) {
        long key = class_1923.method_8331(x, z);
        // This stub ignores the status and makes a missing chunk empty at once, where the game
        // loads or generates it up to that status.
        return create ? chunks.computeIfAbsent(key, k -> new class_2818(field_13945, new class_1923(x, z))) : chunks.get(key);
    }

    public class_2818 method_21730(int x, int z) {
        return chunks.get(class_1923.method_8331(x, z));
    }

    public <T> void method_17297(class_3230<T> type, class_1923 pos, int radius, T argument) {
        tickets.add(type + " " + pos.field_9181 + "," + pos.field_9180 + " " + radius);
        // This stub makes every chunk in the square at once, where the game loads them later as
        // tickets are processed.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) method_12121(pos.field_9181 + dx, pos.field_9180 + dz, class_2806.field_12803, true);
        }
    }
}
