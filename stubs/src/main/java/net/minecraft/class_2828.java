// Stand-in for Minecraft's player move packet (intermediary class_2828): a new position and/or facing and the on-ground flag.
package net.minecraft;

public class class_2828 {
    protected final double field_12889;
    protected final double field_12886;
    protected final double field_12884;
    protected final float field_12887;
    protected final float field_12885;
    protected final boolean field_29179;
    protected final boolean field_12890;
    protected final boolean field_12888;

    protected class_2828(double x, double y, double z, float yaw, float pitch, boolean onGround, boolean changePosition,
            boolean changeLook) {
        this.field_12889 = x;
        this.field_12886 = y;
        this.field_12884 = z;
        this.field_12887 = yaw;
        this.field_12885 = pitch;
        this.field_29179 = onGround;
        this.field_12890 = changePosition;
        this.field_12888 = changeLook;
    }

    public double method_12269(double current) {
        return field_12890 ? field_12889 : current;
    }

    public double method_12268(double current) {
        return field_12890 ? field_12886 : current;
    }

    public double method_12274(double current) {
        return field_12890 ? field_12884 : current;
    }

    public float method_12271(float current) {
        return field_12888 ? field_12887 : current;
    }

    public float method_12270(float current) {
        return field_12888 ? field_12885 : current;
    }

    public boolean method_12273() {
        return field_29179;
    }

    // a move with position and facing (PlayerMoveC2SPacket.Full)
    public static class class_2830 extends class_2828 {
        public class_2830(double x, double y, double z, float yaw, float pitch, boolean onGround) {
            super(x, y, z, yaw, pitch, onGround, true, true);
        }
    }

    // a move with position only (PlayerMoveC2SPacket.PositionAndOnGround)
    public static class class_2829 extends class_2828 {
        public class_2829(double x, double y, double z, boolean onGround) {
            super(x, y, z, 0.0F, 0.0F, onGround, true, false);
        }
    }
}
