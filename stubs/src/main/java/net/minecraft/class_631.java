// Stand-in for Minecraft's ClientChunkManager (intermediary class_631): the client world's chunks, made empty on first use.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_631 extends class_2802 {
    private final class_638 world;
    private final Map<Long, class_2818> chunks = new ConcurrentHashMap<>();

    public class_631(class_638 world) {
        this.world = world;
    }

    @Override
    public class_2791 method_12121(int x, int z, class_2806 status, boolean create) {
        long key = class_1923.method_8331(x, z);
        // Missing chunks are made and kept here; vanilla's client chunk manager hands back its one
        // shared empty chunk instead.
        return create ? chunks.computeIfAbsent(key, k -> new class_2818(world, new class_1923(x, z))) : chunks.get(key);
    }
}
