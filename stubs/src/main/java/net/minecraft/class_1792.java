// Stand-in for Minecraft's item (intermediary class_1792): an id in the item registry, and the block it places if any.
package net.minecraft;

public class class_1792 implements class_1935 {
    private final class_2248 block;

    public class_1792(String id, class_2248 block) {
        this.block = block;
        // Registers itself on construction; Minecraft registers items separately.
        class_7923.field_41178.register(class_2960.method_60656(id), this);
    }

    public class_2248 block() {
        return block;
    }

    @Override
    public class_1792 method_8389() {
        return this;
    }

    public String method_7876() {
        class_2960 id = class_7923.field_41178.method_10221(this);
        return (block != null ? "block." : "item.") + id.method_12836() + "." + id.method_12832();
    }

    public class_2561 method_7848() {
        return class_2561.method_43471(method_7876());
    }

    @Override
    public String toString() {
        return String.valueOf(class_7923.field_41178.method_10221(this));
    }
}
