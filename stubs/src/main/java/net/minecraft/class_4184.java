// Stand-in for Minecraft's Camera (intermediary class_4184): follows the focused entity's eyes; position, rotation and the fluid it is in.
package net.minecraft;

import org.joml.Quaternionf;

public class class_4184 {
    private boolean field_18709;
    private class_1922 field_18710;
    private class_1297 field_18711;
    private class_243 field_18712 = class_243.field_1353;
    private final class_2338.class_2339 field_18713 = new class_2338.class_2339();
    private boolean field_18719;
    private float field_18717;
    private float field_18718;
    private final Quaternionf field_21518 = new Quaternionf();

    public void method_19321(class_1922 area, class_1297 focusedEntity, boolean thirdPerson, boolean inverseView,
            float tickDelta) {
        this.field_18709 = true;
        this.field_18710 = area;
        this.field_18711 = focusedEntity;
        this.field_18719 = thirdPerson;
        method_19325(focusedEntity.method_36454(), focusedEntity.method_36455());
        // Unlike Minecraft, tickDelta and both view flags are ignored here: no interpolation
        // between ticks and no pull-back in third person.
        method_19322(new class_243(focusedEntity.method_23317(),
                focusedEntity.method_23318() + focusedEntity.method_17682() * 0.85, focusedEntity.method_23321()));
    }

    protected void method_19325(float yaw, float pitch) {
        this.field_18718 = pitch;
        this.field_18717 = yaw;
        field_21518.rotationYXZ((float) Math.PI - yaw * ((float) Math.PI / 180F), -pitch * ((float) Math.PI / 180F),
                0.0F);
    }

    protected void method_19322(class_243 pos) {
        this.field_18712 = pos;
        field_18713.method_10103((int) Math.floor(pos.field_1352), (int) Math.floor(pos.field_1351),
                (int) Math.floor(pos.field_1350));
    }

    public class_243 method_19326() {
        return field_18712;
    }

    public float method_19330() {
        return field_18717;
    }

    public float method_19329() {
        return field_18718;
    }

    public Quaternionf method_23767() {
        return field_21518;
    }

    public boolean method_19332() {
        return field_18709;
    }

    /** Water or lava at the camera's block, else none. */
    public class_5636 method_19334() {
        if (!field_18709 || field_18710 == null) {
            return class_5636.field_27888;
        }
        // Any water or lava in the block counts; Minecraft also checks the fluid's surface height
        // and powder snow.
        class_3610 fluid = field_18710.method_8316(field_18713);
        if (fluid.method_15767(class_3486.field_15517)) {
            return class_5636.field_27886;
        }
        if (fluid.method_15767(class_3486.field_15518)) {
            return class_5636.field_27885;
        }
        return class_5636.field_27888;
    }
}
