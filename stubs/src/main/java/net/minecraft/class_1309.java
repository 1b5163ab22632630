// Stand-in for Minecraft's living entity (intermediary class_1309): an entity that may glide.
package net.minecraft;

public abstract class class_1309 extends class_1297 {
    private boolean fallFlying;

    protected class_1309(class_1299<?> type, class_1937 world) {
        super(type, world);
    }

    public boolean method_6128() {
        return fallFlying;
    }

    public void setFallFlying(boolean fallFlying) {
        this.fallFlying = fallFlying;
    }
}
