// Stand-in for Minecraft's chunk (intermediary class_2791): a column position, one section per 16 blocks of height, and
// block entities by position.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class class_2791 implements class_1922 {
    protected final class_1923 pos;
    protected final class_5539 heights;
    protected final class_2826[] sections;
    protected final Map<class_2338, class_2586> blockEntities = new ConcurrentHashMap<>();

    protected class_2791(class_1923 pos, class_5539 heights, class_2378<class_1959> biomes) {
        this.pos = pos;
        this.heights = heights;
        this.sections = new class_2826[heights.method_32890()];
        for (int i = 0; i < sections.length; i++) sections[i] = new class_2826(biomes);
    }

    public class_1923 method_12004() {
        return pos;
    }

    public class_2826[] method_12006() {
        return sections;
    }

    public class_2826 method_38259(int index) {
        return sections[index];
    }

    @Override
    public int method_31605() {
        return heights.method_31605();
    }

    @Override
    public int method_31607() {
        return heights.method_31607();
    }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        int i = method_31602(pos.method_10264());
        if (i < 0 || i >= sections.length) return class_2246.field_10124.method_9564();
        return sections[i].method_12254(pos.method_10263() & 15, pos.method_10264() & 15, pos.method_10260() & 15);
    }

    /**
     * The moved flag is ignored and no height map is updated in this stub, unlike Minecraft's
     * chunks, which update their height maps when a block is set.
     */
    public class_2680 method_12010(class_2338 pos, class_2680 state, boolean moved) {
        int i = method_31602(pos.method_10264());
        if (i < 0 || i >= sections.length) return null;
        return sections[i].method_12256(pos.method_10263() & 15, pos.method_10264() & 15, pos.method_10260() & 15, state,
                false);
    }

    @Override
    public class_2586 method_8321(class_2338 pos) {
        return blockEntities.get(pos);
    }

    public void method_12007(class_2586 entity) {
        blockEntities.put(entity.method_11016(), entity);
    }

    public void method_12041(class_2338 pos) {
        blockEntities.remove(pos);
    }

    /** Marks a block for post-processing: kept nowhere in the stand-in. */
    public void method_12039(class_2338 pos) {
    }
}
