// Stand-in for Minecraft's block tags (intermediary class_3481): logs, leaves, dirt, terracotta and fire, with the stand-in's blocks in them.
package net.minecraft;

public final class class_3481 {
    public static final class_6862<class_2248> field_15475 = tag("logs");
    public static final class_6862<class_2248> field_15503 = tag("leaves");
    public static final class_6862<class_2248> field_29822 = tag("dirt");
    public static final class_6862<class_2248> field_36265 = tag("terracotta");
    /** Fire blocks: the stand-in has none. */
    public static final class_6862<class_2248> field_21952 = tag("fire");
    // Client additions: tags the far terrain's looks read (no block is put in them here).
    public static final class_6862<class_2248> field_15466 = tag("sand");
    public static final class_6862<class_2248> field_29823 = tag("snow");
    public static final class_6862<class_2248> field_15467 = tag("ice");
    public static final class_6862<class_2248> field_15471 = tag("planks");
    public static final class_6862<class_2248> field_25806 = tag("base_stone_overworld");
    public static final class_6862<class_2248> field_25807 = tag("base_stone_nether");

    static {
        // Minecraft fills block tags from data pack files when data loads, and its class_3481 only
        // names them; here the members are picked by code as the class loads, so each tag holds
        // what these rules select, not vanilla's lists.
        class_2370<class_2248> blocks = class_7923.field_41175;
        for (class_2248 block : blocks) {
            if (block instanceof class_2465 && block != class_2246.field_10166 && block != class_2246.field_28888
                    || block == class_2246.field_10556) {
                blocks.tag(field_15475, block);
            }
            if (block.kind() == class_2248.Kind.LEAVES && block instanceof class_2397) blocks.tag(field_15503, block);
            if (class_7923.field_41175.method_10221(block).method_12832().endsWith("terracotta")) {
                blocks.tag(field_36265, block);
            }
        }
        for (class_2248 dirt : new class_2248[] {class_2246.field_10566, class_2246.field_10219, class_2246.field_10520,
                class_2246.field_10253, class_2246.field_10402, class_2246.field_28686, class_2246.field_28681,
                class_2246.field_37576, class_2246.field_37549}) {
            blocks.tag(field_29822, dirt);
        }
    }

    private class_3481() {
    }

    private static class_6862<class_2248> tag(String path) {
        return class_6862.method_40092(class_5321.method_29180(class_2960.method_60656("block")), class_2960.method_60656(path));
    }
}
