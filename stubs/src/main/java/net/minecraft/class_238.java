// Stand-in for Minecraft's axis-aligned box (intermediary class_238): keeps its two corners.
package net.minecraft;

public class class_238 {
    public final double field_1323;
    public final double field_1322;
    public final double field_1321;
    public final double field_1320;
    public final double field_1325;
    public final double field_1324;

    /** The one-block box at a position (client addition). */
    public class_238(class_2338 pos) {
        this(pos.method_10263(), pos.method_10264(), pos.method_10260(), pos.method_10263() + 1, pos.method_10264() + 1,
                pos.method_10260() + 1);
    }

    public class_238(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.field_1323 = Math.min(x1, x2);
        this.field_1322 = Math.min(y1, y2);
        this.field_1321 = Math.min(z1, z2);
        this.field_1320 = Math.max(x1, x2);
        this.field_1325 = Math.max(y1, y2);
        this.field_1324 = Math.max(z1, z2);
    }

    public class_238 method_1014(double by) {
        return new class_238(field_1323 - by, field_1322 - by, field_1321 - by, field_1320 + by, field_1325 + by,
                field_1324 + by);
    }

    public class_238 method_1011(double by) {
        return method_1014(-by);
    }

    public boolean method_1008(double x, double y, double z) {
        return x >= field_1323 && x < field_1320 && y >= field_1322 && y < field_1325 && z >= field_1321
                && z < field_1324;
    }

    public boolean method_1006(class_243 v) {
        return method_1008(v.field_1352, v.field_1351, v.field_1350);
    }
}
