// Stand-in for Minecraft's CreateWorldScreen (intermediary class_525): holds a world creator and its parent screen.
package net.minecraft;

public class class_525 extends class_437 {
    private final class_437 field_3178;
    private final class_8100 worldCreator;

    public class_525(class_437 parent, class_8100 worldCreator) {
        super(class_2561.method_43471("selectWorld.create"));
        this.field_3178 = parent;
        this.worldCreator = worldCreator;
    }

    public class_8100 method_48657() {
        return worldCreator;
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(field_3178);
    }
}
