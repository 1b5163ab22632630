// Stand-in for Minecraft's loaded chunk (intermediary class_2818): a chunk in a world.
package net.minecraft;

public class class_2818 extends class_2791 {
    private final class_1937 world;

    public class_2818(class_1937 world, class_1923 pos) {
        super(pos, world, world.method_30349().method_30530(class_7924.field_41236));
        this.world = world;
    }

    public class_1937 method_12200() {
        return world;
    }

    /**
     * Ignores the type and so never creates one, unlike Minecraft's IMMEDIATE lookup.
     */
    public class_2586 method_12201(class_2338 pos, class_2819 type) {
        return method_8321(pos);
    }

    public void method_12216(class_2586 entity) {
        entity.method_31662(world);
        method_12007(entity);
    }

    // how a block entity is looked up (WorldChunk.CreationType)
    public enum class_2819 {
        field_12860,
        field_12861,
        field_12859
    }
}
