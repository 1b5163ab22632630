// Stand-in for Minecraft's firework rocket (intermediary class_1671): flies, speeding up, and explodes when its life is over;
// one fired by a gliding entity is attached to it and boosts it.
package net.minecraft;

public class class_1671 extends class_1676 {
    private int field_7613;
    private int field_7612;
    private class_1309 field_7616;

    public class_1671(class_1299<? extends class_1671> type, class_1937 world) {
        super(type, world);
    }

    /** A rocket boosting a gliding entity, as a firework used in flight. */
    public class_1671(class_1937 world, class_1309 attachedTo, int lifetime) {
        this(null, world);
        this.field_7616 = attachedTo;
        this.field_7612 = lifetime;
        method_7432(attachedTo);
    }

    private boolean method_7476() {
        return field_7616 != null;
    }

    @Override
    public void method_5773() {
        super.method_5773();
        if (method_7476()) {
            if (field_7616.method_6128()) {
                class_243 look = field_7616.method_5720();
                class_243 motion = field_7616.method_18798();
                field_7616.method_18799(motion.method_1031(look.field_1352 * 0.1 + (look.field_1352 * 1.5 - motion.field_1352) * 0.5,
                        look.field_1351 * 0.1 + (look.field_1351 * 1.5 - motion.field_1351) * 0.5,
                        look.field_1350 * 0.1 + (look.field_1350 * 1.5 - motion.field_1350) * 0.5));
            }
            method_5814(field_7616.method_23317(), field_7616.method_23318(), field_7616.method_23321());
            method_18799(field_7616.method_18798());
        } else {
            method_18799(method_18798().method_18805(1.15, 1.0, 1.15).method_1031(0.0, 0.04, 0.0));
            class_243 motion = method_18798();
            // Moves with no hit checks; Minecraft's rocket explodes on hitting a block or entity.
            method_5784(class_1313.field_6308, motion);
            method_18799(motion);
        }
        field_7613++;
        if (!method_37908().field_9236 && field_7613 > field_7612) {
            // Only removed; Minecraft's rocket also explodes, hurting nearby entities and showing
            // the burst.
            method_31472();
        }
    }
}
