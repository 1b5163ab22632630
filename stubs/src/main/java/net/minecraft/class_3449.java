// Stand-in for Minecraft's structure start (intermediary class_3449): a structure and its pieces; the empty start has none.
package net.minecraft;

import java.util.List;

public final class class_3449 {
    public static final class_3449 field_16713 = new class_3449(null, new class_1923(0, 0), List.of());

    private final class_3195 structure;
    private final class_1923 pos;
    private final List<class_3443> children;

    public class_3449(class_3195 structure, class_1923 pos, List<class_3443> children) {
        this.structure = structure;
        this.pos = pos;
        this.children = children;
    }

    public class_1923 method_34000() {
        return pos;
    }

    public class_3195 method_16656() {
        return structure;
    }

    public List<class_3443> method_14963() {
        return children;
    }

    public boolean method_16657() {
        return !children.isEmpty();
    }

    public class_3341 method_14969() {
        if (children.isEmpty()) {
            return new class_3341(pos.method_8326(), 0, pos.method_8328(), pos.method_8327(), 0, pos.method_8329());
        }
        class_3341 box = children.get(0).method_14935();
        for (class_3443 piece : children) {
            class_3341 b = piece.method_14935();
            box = new class_3341(Math.min(box.method_35415(), b.method_35415()), Math.min(box.method_35416(), b.method_35416()),
                    Math.min(box.method_35417(), b.method_35417()), Math.max(box.method_35418(), b.method_35418()),
                    Math.max(box.method_35419(), b.method_35419()), Math.max(box.method_35420(), b.method_35420()));
        }
        return box;
    }

    /** Places the pieces inside a box: vanilla pieces are not rebuilt, so nothing is placed. */
    public void method_14974(class_5281 world, class_5138 structures, class_2794 generator, class_5819 random,
            class_3341 box, class_1923 chunk) {
    }

    /** The start as NBT: its structure id (or INVALID) and chunk; pieces are vanilla data and not kept. */
    public class_2487 method_14972(class_6625 context, class_1923 chunk) {
        class_2487 tag = new class_2487();
        if (structure == null || !method_16657()) {
            tag.method_10582("id", "INVALID");
            return tag;
        }
        tag.method_10582("id", String.valueOf(context.comp_1420().method_30530(class_7924.field_41246).method_10221(structure)));
        tag.method_10569("ChunkX", chunk.field_9181);
        tag.method_10569("ChunkZ", chunk.field_9180);
        // Minecraft's start also writes a references count and the Children list; only the id and
        // chunk are written here.
        return tag;
    }

    /** Reads what method_14972 wrote: the empty start, since pieces are not kept. */
    public static class_3449 method_41621(class_6625 context, class_2487 tag, long seed) {
        // Even a valid id gives the empty start here, where Minecraft rebuilds the structure and
        // its pieces from the tag.
        return field_16713;
    }
}
