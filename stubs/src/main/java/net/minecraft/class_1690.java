// Stand-in for Minecraft's boat (intermediary class_1690): an entity with a controlling passenger slot.
package net.minecraft;

public class class_1690 extends class_1297 {
    private class_1309 driver;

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
        return driver;
    }

    @Override
    public float method_17682() {
        return 0.5625F;
    }
}
