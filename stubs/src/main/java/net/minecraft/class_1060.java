// Stand-in for Minecraft's TextureManager (intermediary class_1060): textures by id; an unknown id gets an empty texture.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_1060 {
    private final Map<class_2960, class_1044> textures = new ConcurrentHashMap<>();

    public void method_4616(class_2960 id, class_1044 texture) {
        class_1044 old = textures.put(id, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    public class_1044 method_4619(class_2960 id) {
        return textures.computeIfAbsent(id, unused -> new class_1044() {
        });
    }

    public void method_4615(class_2960 id) {
        class_1044 old = textures.remove(id);
        if (old != null) {
            old.close();
        }
    }
}
