// Stand-in for Minecraft's vehicle move packet (intermediary class_2833): the new position and facing of the vehicle
// the player steers.
package net.minecraft;

public class class_2833 {
    private final double field_12899;
    private final double field_12897;
    private final double field_12895;
    private final float field_12898;
    private final float field_12896;

    /** Where the entity is now, as the client sends it. */
    public class_2833(class_1297 entity) {
        this.field_12899 = entity.method_23317();
        this.field_12897 = entity.method_23318();
        this.field_12895 = entity.method_23321();
        this.field_12898 = entity.method_36454();
        this.field_12896 = entity.method_36455();
    }

    public double method_12279() {
        return field_12899;
    }

    public double method_12280() {
        return field_12897;
    }

    public double method_12276() {
        return field_12895;
    }

    public float method_12281() {
        return field_12898;
    }

    public float method_12277() {
        return field_12896;
    }
}
