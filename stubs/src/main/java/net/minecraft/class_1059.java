// Stand-in for Minecraft's SpriteAtlasTexture (intermediary class_1059): sprites by id, each a blank 16x16 image in its own cell of a 16-wide grid, made on first use.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_1059 extends class_1044 {
    private static final int CELLS = 16;
    private final class_2960 id;
    private final Map<class_2960, class_1058> sprites = new LinkedHashMap<>();

    public class_1059(class_2960 id) {
        this.id = id;
    }

    public synchronized class_1058 method_4608(class_2960 spriteId) {
        // An unknown id gets a new blank sprite here, whereas vanilla's atlas returns its missing
        // sprite for an id it does not hold.
        return sprites.computeIfAbsent(spriteId, key -> {
            int cell = sprites.size();
            return new class_1058(id, new class_7764(key, new class_1011(16, 16, false)), 16 * CELLS,
                    16 * CELLS, 16 * (cell % CELLS), 16 * (cell / CELLS % CELLS));
        });
    }
}
