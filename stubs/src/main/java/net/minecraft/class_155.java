// Stand-in for Minecraft's shared constants (intermediary class_155): the game version, 1.21.1.
package net.minecraft;

public final class class_155 {
    /**
     * One fixed version object; Minecraft builds its version from the bundled version data.
     */
    private static final class_6489 VERSION = () -> "1.21.1";

    private class_155() {
    }

    public static class_6489 method_16673() {
        return VERSION;
    }
}
