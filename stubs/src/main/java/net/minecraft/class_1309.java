// Stand-in for Minecraft's living entity (intermediary class_1309): an entity that may glide.
package net.minecraft;

public abstract class class_1309 extends class_1297 {
    private boolean fallFlying;
    private float health = 20.0F;
    /** The bed slept in (vanilla keeps it in the entity's data). */
    private class_2338 sleepingPos;

    protected class_1309(class_1299<?> type, class_1937 world) {
        super(type, world);
    }

    public boolean method_6128() {
        return fallFlying;
    }

    public void setFallFlying(boolean fallFlying) {
        this.fallFlying = fallFlying;
    }

    public boolean method_6113() {
        return sleepingPos != null;
    }

    /** Lies down in the bed at the position. */
    public void method_18403(class_2338 pos) {
        sleepingPos = pos;
    }

    public void method_18400() {
        sleepingPos = null;
    }

    /** Takes the damage off the health; at none left the entity is removed. */
    @Override
    public boolean method_5643(class_1282 source, float amount) {
        if (amount <= 0.0F || health <= 0.0F) return false;
        health = Math.max(0.0F, health - amount);
        // The entity is removed at once here; vanilla lets it die and removes it after twenty
        // ticks of dying.
        if (health <= 0.0F) method_31472();
        return true;
    }

    /** Moves by the velocity this tick (vanilla's walking, swimming and gliding physics are not rebuilt). */
    public void method_6091(class_243 input) {
        if (method_5787()) {
            method_5784(class_1313.field_6308, method_18798());
        }
        method_29242(false);
    }

    /** Would update the walk animation: nothing is drawn in the stand-in. */
    public void method_29242(boolean flying) {
    }

    /** Moves to where the server says, at once (vanilla spreads it over the steps). */
    public void method_5759(double x, double y, double z, float yaw, float pitch, int steps) {
        method_5808(x, y, z, yaw, pitch);
    }

    /** Teleports onto the first block below the target that blocks motion; false (and no move) when there is none. */
    public boolean method_6082(double x, double y, double z, boolean particles) {
        double oldX = method_23317();
        double oldY = method_23318();
        double oldZ = method_23321();
        double landY = y;
        boolean landed = false;
        class_2338 pos = class_2338.method_49637(x, y, z);
        class_1937 level = method_37908();
        if (level.method_22340(pos)) {
            boolean found = false;
            while (!found && pos.method_10264() > level.method_31607()) {
                class_2338 below = pos.method_10074();
                if (level.method_8320(below).method_51367()) {
                    found = true;
                } else {
                    landY--;
                    pos = below;
                }
            }
            if (found) {
                method_5814(x, landY, z);
                // Only the fluid at the landing block is checked here; vanilla also needs the
                // entity's box to be free of blocks and fluids.
                landed = level.method_8316(pos).method_15769();
            }
        }
        if (!landed) {
            method_5814(oldX, oldY, oldZ);
            return false;
        }
        return true;
    }
}
