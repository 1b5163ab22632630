// Stand-in for Minecraft's fluids (intermediary class_3612): empty, water and lava.
package net.minecraft;

public final class class_3612 {
    /**
     * Flowing water and flowing lava are absent here, though Minecraft has both.
     */
    public static final class_3611 field_15906 = new class_3611("empty", false);
    public static final class_3611 field_15910 = new class_3611("water", true);
    public static final class_3611 field_15908 = new class_3611("lava", true);

    private class_3612() {
    }
}
