// Stand-in for Minecraft's boat (intermediary class_1690): a vehicle with a controlling passenger slot that floats, slowing
// its drift and spin each tick.
package net.minecraft;

public class class_1690 extends class_8836 {
    private class_1309 driver;
    private float field_7690;

    public class_1690(class_1299<? extends class_1690> type, class_1937 world) {
        super(type, world);
    }

    /** Seats a driver (who then steers). */
    public void setDriver(class_1309 driver) {
        this.driver = driver;
        if (driver != null) driver.startRiding(this);
    }

    @Override
    public class_1309 method_5642() {
        // The driver set through setDriver, not the first passenger as in Minecraft.
        return driver;
    }

    /** Floats a tick: applies the move, then the floating step. */
    @Override
    public void method_5773() {
        super.method_5773();
        method_7534();
        method_5784(class_1313.field_6308, method_18798());
        method_36456(method_36454() + field_7690);
    }

    /** Water friction on the drift and the spin (vanilla also sinks or lifts the boat by its water state). */
    private void method_7534() {
        float friction = 0.9F;
        class_243 motion = method_18798();
        method_18799(new class_243(motion.field_1352 * friction, motion.field_1351, motion.field_1350 * friction));
        field_7690 *= friction;
    }

    @Override
    public float method_17682() {
        return 0.5625F;
    }
}
