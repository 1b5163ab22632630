package io.lordalix.minecraft.cubic.jet;

import io.lordalix.minecraft.cubic.CubicLevel;

import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_3532;

/**
 * The jet stream above the cube worlds: a band of fast wind that carries gliders along
 * their heading, a little faster when heading east.
 */
public final class JetStream {
    /** Where the jet stream starts and where the clear sky starts. */
    public static final int FLOOR = 9200;
    /**
     * This lies below FLOOR, so a glider counts as above the terrain 200 blocks before the stream
     * reaches it.
     */
    public static final int CLEAR_SKY = 9000;

    /** Above this a glider is no longer lifted by its climb. */
    public static final int CEILING = 12000;

    /** How far above {@link #FLOOR} the stream reaches full strength. */
    public static final int FULL_DEPTH = 800;
    /**
     * Weather fades between Y 8000 and 9000, finishing where CLEAR_SKY starts.
     */
    private static final int WEATHER_FADE = 1000;

    /** The stream's speed at full strength, blocks per second. */
    public static final double CRUISE = 72;

    /** How much heading east adds to the stream's speed, and heading west takes away, as a fraction of {@link #CRUISE}. */
    public static final double TAILWIND = 0.15;

    /** How fast the horizontal velocity follows the wind, as a fraction of the gap each tick. */
    private static final double RESPONSE = 0.03;
    /**
     * Scales the look's vertical component into the vertical velocity the stream eases towards.
     */
    private static final double CLIMB = 3;
    /** Horizontal speed up to which {@link #slow} leaves a velocity alone. */
    private static final double NORMAL_TOP = 4;
    /** The largest horizontal move per tick a glider is taken to make. */
    public static final double MAX_STEP = 165.6;
    /** The least that {@link #slow} keeps of a fast velocity each step. */
    private static final double THICK_AIR = 0.985;

    /** Rocket thrust below the stream: the speed of a flat boost, and of a steep one. */
    private static final double ROCKET = 1.5;
    private static final double ROCKET_CLIMB = 10;

    /** Scales the squared distance in {@link #drawReachSqr}. */
    private static final int DRAWN_TICKS = 4;

    private JetStream() {
    }

    /** Whether the entity is in a cube world. */
    public static boolean inCubic(class_1309 entity) {
        return CubicLevel.of(entity.method_37908()) != null;
    }

    public static boolean aboveTerrain(class_1309 entity) {
        // Gliding, or moving more than four blocks a tick, only counts from CLEAR_SKY up.
        return entity.method_23318() >= CLEAR_SKY
                && (entity.method_6128() || carried(entity))
                && inCubic(entity);
    }

    /**
     * Whether the entity moves faster than the terrain can keep up with: up in the clear
     * sky, or carried by an ocean current.
     */
    public static boolean outrunsTerrain(class_1309 entity) {
        return aboveTerrain(entity) || OceanCurrent.carried(entity);
    }

    /** Whether the entity moved more than four blocks horizontally since the last tick. */
    private static boolean carried(class_1309 entity) {
        double dx = entity.method_23317() - entity.field_6014;
        double dz = entity.method_23321() - entity.field_5969;
        // 16 is 4 squared, so no square root is needed.
        return dx * dx + dz * dz > 16;
    }

    /** Whether the entity glides inside the stream. */
    public static boolean riding(class_1309 entity) {
        return entity.method_6128() && entity.method_23318() >= FLOOR && inCubic(entity);
    }

    /** Whether the entity is a glider seen on the client in a cube world. */
    public static boolean remoteGlider(class_1309 entity) {
        return entity.method_37908().field_9236 && entity.method_6128() && inCubic(entity);
    }

    /** How many steps to take for the ticks owed, at least one and at most the cap. */
    public static int easeSteps(int cap, int owed) {
        // Owing 0 ticks still takes one step; owing 50 with a cap of 8 takes 8.
        return class_3532.method_15340(owed, 1, cap);
    }

    /** The squared distance, scaled by {@link #DRAWN_TICKS} squared. */
    public static double drawReachSqr(double dx, double dy, double dz) {
        double sphere = dx * dx + dy * dy + dz * dz;
        // This equals the square of four times the distance.
        return sphere * DRAWN_TICKS * DRAWN_TICKS;
    }

    /** How much of the stream a glider at this height meets: 0 at {@link #FLOOR}, 1 from {@link #FULL_DEPTH} above it. */
    public static double strength(double y) {
        double t = class_3532.method_15350((y - FLOOR) / (double) FULL_DEPTH, 0, 1);
        // Smoothstep: Y 9400 gives t 0.25 and strength 0.156, and Y 9600 gives 0.5.
        return t * t * (3 - 2 * t);
    }

    /**
     * The stream's pull on a glider: the horizontal velocity eases towards the wind along
     * the look direction, and the vertical one towards the look's climb.
     */
    public static class_243 carry(class_243 velocity, class_243 wanted, double y) {
        double horizontal = Math.sqrt(wanted.field_1352 * wanted.field_1352 + wanted.field_1350 * wanted.field_1350);
        // A look straight up or down has no heading, so the horizontal wind target drops to zero.
        double hx = horizontal > 0.0001 ? wanted.field_1352 / horizontal : 0;
        double hz = horizontal > 0.0001 ? wanted.field_1350 / horizontal : 0;
        // The east component hx scales the tailwind. At full strength the target is 82.8 heading
        // due east, 61.2 due west, and 72 north or south.
        double target = CRUISE * strength(y) * (1 + TAILWIND * hx);
        double tx = hx * target;
        double tz = hz * target;
        // At the ceiling a glider may sink but no longer climb.
        double ty = y >= CEILING ? Math.min(0, wanted.field_1351 * CLIMB) : wanted.field_1351 * CLIMB;
        // Horizontal velocity closes 3% of the gap each tick, halving it in about 23 ticks;
        // vertical velocity closes 10%.
        return new class_243(velocity.field_1352 + (tx - velocity.field_1352) * RESPONSE,
                velocity.field_1351 + (ty - velocity.field_1351) * 0.1,
                velocity.field_1350 + (tz - velocity.field_1350) * RESPONSE);
    }

    /** How hard a glider hit, from its speed before and after. */
    public static float crash(double fromY, double toY) {
        // Linear: a drop of 0.3 per tick gives 0, and smaller drops give negative values.
        return (float) ((fromY - toY) * 10 - 3);
    }

    /**
     * A rocket boost below the stream: pulls the velocity towards the look direction,
     * faster the steeper the look. Inside the stream the velocity is left alone.
     */
    public static class_243 rocket(class_243 velocity, class_243 look, double y) {
        if (y >= FLOOR) {
            return velocity;
        }
        // A look Y of 0.5 or below gives a flat boost of 1.5; 0.9 or above gives a steep one of
        // 1.5 + 8.5 = 10.
        double climb = class_3532.method_15350((look.field_1351 - 0.5) / 0.4, 0, 1);
        double target = ROCKET + 8.5 * climb * climb * (3 - 2 * climb);
        // Each call moves the velocity halfway to the look times the target, plus a tenth of the
        // look.
        return velocity.method_1031(look.field_1352 * 0.1 + (look.field_1352 * target - velocity.field_1352) * 0.5,
                look.field_1351 * 0.1 + (look.field_1351 * target - velocity.field_1351) * 0.5,
                look.field_1350 * 0.1 + (look.field_1350 * target - velocity.field_1350) * 0.5);
    }

    /** How much weather is left at this height: 1 up to Y 8000, fading to 0 over {@link #WEATHER_FADE} blocks. */
    public static float weather(double y) {
        // At Y 8500, half the weather is left.
        double t = class_3532.method_15350((y - 8000.0) / WEATHER_FADE, 0, 1);
        return (float) (1 - t * t * (3 - 2 * t));
    }

    /**
     * Slows a fast horizontal velocity towards {@link #NORMAL_TOP}, by no more than
     * {@link #THICK_AIR} per call; the vertical velocity is kept.
     */
    public static class_243 slow(class_243 velocity) {
        double velocityHorizontal = velocity.method_37267();
        if (velocityHorizontal <= NORMAL_TOP) {
            return velocity;
        }
        // The larger factor wins. At a speed of 100, 0.985 is kept, giving 98.5; at 4.05, 4 / 4.05
        // is larger, so the speed lands exactly on 4.
        double reduceXZ = Math.max(NORMAL_TOP / velocityHorizontal, THICK_AIR);
        return new class_243(velocity.field_1352 * reduceXZ, velocity.field_1351,
                velocity.field_1350 * reduceXZ);
    }
}
