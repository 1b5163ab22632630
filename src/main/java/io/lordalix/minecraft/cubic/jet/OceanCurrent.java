package io.lordalix.minecraft.cubic.jet;

import io.lordalix.minecraft.cubic.CubeWorld;
import io.lordalix.minecraft.cubic.Cubic;
import io.lordalix.minecraft.cubic.CubicLevel;
import io.lordalix.minecraft.cubic.ServerCubeWorld;
import io.lordalix.minecraft.platform.Loader;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1690;
import net.minecraft.class_243;
import net.minecraft.class_3532;

/**
 * The ocean current a boat can ride at sea in the cube worlds, and the bookkeeping that
 * keeps a carried boat and its rider from outrunning the terrain.
 */
public final class OceanCurrent {
    /** The current's base speed, blocks per second. */
    public static final double CRUISE = 45;

    /** How much the heading changes the speed, as a fraction, depending on latitude. */
    public static final double DRIFT = 0.15;

    /**
     * Same easing as the jet stream: 3% of the gap to the current's velocity per tick.
     */
    private static final double RESPONSE = 0.03;
    /** What is kept of the speed each tick while braking. */
    private static final double BRAKE = 0.85;

    /** What is kept of the speed each tick where no cube is loaded under the boat. */
    public static final double WATER = 0.9;

    /** The speed below which a braking ride ends. */
    public static final double LETS_GO = 0.4;

    /** The step per tick above which a boat outruns the terrain. */
    public static final double OUTRUNS = 4.0;

    /** The longest step per tick the current can move a boat. */
    public static final double MAX_STEP = 103.49999999999999;

    /** How many ticks a fast step keeps the boat counted as carried. */
    private static final int STEP_TICKS = 20;

    /**
     * Riders who came off a fast boat, with the ground being readied where they are and
     * since when.
     */
    private static final Map<class_1297, Landing> LANDINGS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * The longest wait for the ground, counted from the tick it was requested.
     */
    private static final int LANDING_TICKS = 600;

    /**
     * A null ground means it has not been requested yet; since holds the tick it was.
     */
    private static final class Landing {
        @Nullable
        CompletableFuture<?> ground;
        long since;
    }

    /** What a boat carries for the current: whether it rides, and its last step. */
    public interface Ride {
        /**
         * Every boat handled here is cast to Ride, so boats must implement it.
         */
        boolean lordalix$riding();

        void lordalix$setRiding(boolean riding);

        /** How far the boat moved horizontally in its latest movement step. */
        double lordalix$step();

        long lordalix$steppedAt();

        void lordalix$stepped(double step, long tick);
    }

    private OceanCurrent() {
    }

    /** The height a boat floats at on the cube worlds' sea. */
    public static double floatHeight(class_1690 boat) {
        return 62.888888888888886 - 0.65 * boat.method_17682();
    }

    /** Whether the boat floats on the sea of a cube world. */
    public static boolean atSea(class_1690 boat) {
        // Requires being within a quarter block of the float height, and only in a cube world.
        return Math.abs(boat.method_23318() - floatHeight(boat)) < 0.25
                && CubicLevel.of(boat.method_37908()) != null;
    }

    /**
     * Whether the current carries this entity: in a fast boat at sea, or as a rider
     * still waiting for the ground to be ready after one.
     */
    public static boolean carried(class_1297 entity) {
        var boat = entity.method_5668() instanceof class_1690 ridden && atSea(ridden) ? ridden : null;
        // On the client the riding flag and the boat's speed decide.
        if (entity.method_37908().field_9236) {
            // 16 matches the threshold JetStream.carried compares its squared step with.
            return boat != null && ((Ride) boat).lordalix$riding()
                    && boat.method_18798().method_37268() > 16;
        }
        // On the server the recorded step decides, not the velocity.
        if (boat != null && fast(boat)) {
            return true;
        }
        // A rider who came off a fast boat stays carried until the ground is ready.
        var rider = entity instanceof class_1657 ? entity : entity.method_5668().method_5642();
        return rider != null && landing(rider);
    }

    /** Whether the boat made a step faster than {@link #OUTRUNS} within the last {@link #STEP_TICKS} ticks. */
    private static boolean fast(class_1690 boat) {
        var ride = (Ride) boat;
        // For example, a step of 5 recorded at tick 100 counts as fast through tick 120.
        return ride.lordalix$step() > OUTRUNS
                && boat.method_37908().method_8510() - ride.lordalix$steppedAt() <= STEP_TICKS;
    }

    /**
     * Whether the rider still waits for the ground under it: until the ground is ready
     * and the chunk loaded, or for at most {@link #LANDING_TICKS} ticks.
     */
    private static boolean landing(class_1297 rider) {
        var landing = LANDINGS.get(rider);
        if (landing == null) {
            return false;
        }
        // Leaving a server cube world drops the wait.
        if (!(CubicLevel.of(rider.method_37908()) instanceof ServerCubeWorld cubes)) {
            LANDINGS.remove(rider);
            return false;
        }
        long now = rider.method_37908().method_8510();
        if (landing.ground == null) {
            // The first check after a fast step requests the ground and starts the clock. moved()
            // resets ground on every fast step, so a boat that stays fast keeps restarting the
            // wait.
            landing.ground = cubes.readyGround(rider.method_31477(), rider.method_31479());
            landing.since = now;
        }
        boolean chunk = cubes.chunkLoaded(rider.method_31477(), rider.method_31479());
        // Waits while the ground is pending or the chunk is not loaded, but at most LANDING_TICKS
        // after the request; after that the entry is removed.
        if ((!landing.ground.isDone() || !chunk) && now - landing.since < LANDING_TICKS) {
            return true;
        }
        LANDINGS.remove(rider);
        return false;
    }

    /** Whether a move of the vehicle to this position is one the current could have made. */
    public static boolean currentMove(class_1297 vehicle, double x, double y, double z) {
        // Rejects moves that leave the float height or go farther than MAX_STEP.
        return vehicle instanceof class_1690 boat && atSea(boat) && Math.abs(y - floatHeight(boat)) < 0.25
                && Math.hypot(x - boat.method_23317(), z - boat.method_23321()) <= MAX_STEP;
    }

    /** Records how far the boat moved, and marks its rider as landing after a fast step at sea. */
    public static void moved(class_1297 vehicle, double fromX, double fromZ) {
        if (!(vehicle instanceof class_1690 boat)) {
            return;
        }
        double step = Math.hypot(boat.method_23317() - fromX, boat.method_23321() - fromZ);
        // A move the current could not have made does not count.
        if (step > MAX_STEP) {
            // At zero the step neither counts as fast nor starts a landing.
            step = 0;
        }
        ((Ride) boat).lordalix$stepped(step, boat.method_37908().method_8510());
        if (step > OUTRUNS && atSea(boat) && boat.method_5642() instanceof class_1657 rider) {
            // This also re-arms a landing already waiting, so the ground is requested afresh where
            // the rider then is.
            LANDINGS.computeIfAbsent(rider, carried -> new Landing()).ground = null;
        }
        if (atSea(boat)) {
            boat.method_38785();
        }
    }

    /** Whether the boat is in a cube world. */
    public static boolean keepsTicking(class_1690 boat) {
        return Cubic.isCubic(boat.method_37908().method_27983());
    }

    /** The current's speed at a latitude for a heading with this eastward component. */
    public static double speed(double latitude, double east) {
        // At latitude 0, flow is -1, so due east gives 45 × 0.85 = 38.25 and due west 51.75. At
        // latitude 22.5, flow is 0 and every heading gives 45.
        return CRUISE * (1 + DRIFT * east * flow(latitude));
    }

    /** How eastward travel is helped at a latitude, from -1 to 1. */
    static double flow(double latitude) {
        // The factor 4 repeats the pattern every 90 degrees: -1 at the equator and the poles, 1 at
        // ±45, and 0 at ±22.5 and ±67.5.
        return -Math.cos(Math.toRadians(4 * latitude));
    }

    /** Eases the boat's horizontal velocity towards the current along its yaw. */
    public static class_243 carry(class_243 velocity, float yaw, double latitude) {
        double hx = -class_3532.method_15374(yaw * 0.017453292F);
        double hz = class_3532.method_15362(yaw * 0.017453292F);
        double target = speed(latitude, hx);
        // Vertical velocity is 0 here; floatBoat sets it from the float height.
        return new class_243(velocity.field_1352 + (hx * target - velocity.field_1352) * RESPONSE,
                0,
                velocity.field_1350 + (hz * target - velocity.field_1350) * RESPONSE);
    }

    /** Slows the boat's horizontal velocity once the ride is let go. */
    public static class_243 brake(class_243 velocity) {
        return new class_243(velocity.field_1352 * BRAKE, 0, velocity.field_1350 * BRAKE);
    }

    /**
     * The velocity of a boat at sea for this tick: the ride on the client, or plain drag
     * where no cube is loaded under it. Null leaves the boat to the vanilla code.
     */
    @Nullable
    public static class_243 floatBoat(class_1690 boat) {
        var ride = (Ride) boat;
        if (!atSea(boat)) {
            ride.lordalix$setRiding(false);
            return null;
        }
        class_243 velocity = boat.method_18798();
        class_243 released = null;
        // The ride is steered only on the client, for a player driver passing this check;
        // everywhere else the flag is cleared.
        if (Loader.INSTANCE.isClient() && boat.method_37908().field_9236
                && boat.method_5642() instanceof class_1657 player && player.method_7340()) {
            released = CurrentRide.steer(boat);
        } else {
            ride.lordalix$setRiding(false);
        }
        // With no ride and no cube under the boat, only drag applies: 0.9 of the speed is kept per
        // tick.
        if (released == null && !cubeHere(boat)) {
            released = new class_243(velocity.field_1352 * WATER, 0, velocity.field_1350 * WATER);
        }
        if (released == null) {
            return null;
        }
        // Move towards the float height by at most a tenth of a block per tick.
        return new class_243(released.field_1352,
                class_3532.method_15350(floatHeight(boat) - boat.method_23318(), -0.1, 0.1),
                released.field_1350);
    }

    /** Whether a cube is loaded under the boat, or the boat is in no cube world. */
    private static boolean cubeHere(class_1690 boat) {
        CubeWorld cubes = CubicLevel.at(boat.method_37908(), boat.method_31477(), boat.method_31479());
        // Outside a cube world this reads as a cube being here, so no drag is forced.
        return cubes == null || cubes.cubeAtBlock(boat.method_31477(), boat.method_31478(), boat.method_31479()) != null;
    }

}
