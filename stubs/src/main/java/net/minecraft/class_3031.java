// Stand-in for Minecraft's feature (intermediary class_3031): a registered kind of feature; vanilla features are not rebuilt,
// so placing one places nothing.
package net.minecraft;

public class class_3031<FC extends class_3037> {
    public static final class_3031<class_4643> field_24134 = register("tree");
    public static final class_3031<class_3037> field_13571 = register("huge_red_mushroom");
    public static final class_3031<class_3037> field_13531 = register("huge_brown_mushroom");

    private static <C extends class_3037> class_3031<C> register(String id) {
        class_3031<C> feature = new class_3031<>();
        class_7923.field_41144.register(class_2960.method_60656(id), feature);
        return feature;
    }

    public boolean method_13151(FC config, class_5281 world, class_2794 generator, class_5819 random, class_2338 pos) {
        // This stub always returns false and places no blocks, where the game's features place
        // theirs.
        return false;
    }
}
