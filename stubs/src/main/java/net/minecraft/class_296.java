// Stand-in for Minecraft's VertexFormatElement (intermediary class_296): id, uv index, component type, usage and count.
package net.minecraft;

public final class class_296 {
    public static final class_296 field_52107 = new class_296(0, 0, 4, "POSITION", 3);
    public static final class_296 field_52108 = new class_296(1, 0, 1, "COLOR", 4);
    public static final class_296 field_52109 = new class_296(2, 0, 4, "UV", 2);
    public static final class_296 field_52111 = new class_296(3, 1, 2, "UV", 2);
    public static final class_296 field_52112 = new class_296(4, 2, 2, "UV", 2);
    public static final class_296 field_52113 = new class_296(5, 0, 1, "NORMAL", 3);

    private final int id;
    private final int uvIndex;
    private final int componentBytes;
    private final String usage;
    private final int count;

    private class_296(int id, int uvIndex, int componentBytes, String usage, int count) {
        this.id = id;
        this.uvIndex = uvIndex;
        this.componentBytes = componentBytes;
        this.usage = usage;
        this.count = count;
    }

    /** Bytes one vertex's element takes. */
    public int method_60847() {
        return componentBytes * count;
    }

    @Override
    public String toString() {
        return count + "x " + usage + " (" + id + (uvIndex > 0 ? ", uv " + uvIndex : "") + ")";
    }
}
