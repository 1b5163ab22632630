package io.lordalix.minecraft.cubic.jet;

import io.lordalix.geography.globe.MercatorGrid;
import io.lordalix.minecraft.cubic.client.ClientCubeWorld;
import io.lordalix.minecraft.cubic.client.FarRenderer;

import javax.annotation.Nullable;

import net.minecraft.class_1690;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_746;

/**
 * Client-side steering for a boat ridden on an ocean current: carried while the player
 * sprints and paddles forward over open water, braking once let go, and otherwise left
 * to the player's paddles.
 */
public final class CurrentRide {
    /** How far ahead along the boat's heading the water is checked, in blocks. */
    static final int LOOK_AHEAD = 14 * 32;
    /**
     * Samples every 32 blocks from the boat out to LOOK_AHEAD, both ends included, which makes 15
     * samples.
     */
    static final int LOOK_STEP = 32;

    /** Where the ride stands, driving the hint on the action bar. */
    enum State {
        /**
         * NONE shows no line, OPEN offers the ride, RIDING carries the boat, and SLOWING brakes
         * after a let-go until the speed falls under LETS_GO.
         */
        NONE, OPEN, RIDING, SLOWING
    }

    /**
     * One shared state for the one local driver. Every steer call rewrites it, and JetHud reads
     * it.
     */
    private static State state = State.NONE;

    private CurrentRide() {
    }

    static State state() {
        return state;
    }

    /**
     * Steers a boat the local player is driving. Null leaves the boat to the player's
     * paddles.
     */
    @Nullable
    static class_243 steer(class_1690 boat) {
        // Every boat steered here must implement Ride, or the cast throws.
        var ride = (OceanCurrent.Ride) boat;
        var level = ClientCubeWorld.current();
        double metresPerBlock = level == null ? 0 : level.far().metresPerBlock();
        if (metresPerBlock <= 0 || !(boat.method_5642() instanceof class_746 player)) {
            // No cube world or no local player at the helm: no ride.
            ride.lordalix$setRiding(false);
            state = State.NONE;
            return null;
        }
        var far = level.far();
        class_243 motion = boat.method_18798();
        double speed = motion.method_37267();
        // Look along the boat's motion, or along its yaw while it is barely moving.
        float yaw = boat.method_36454();
        // Above a speed of 1 the heading is the motion's unit vector; otherwise the yaw gives it.
        // For example, yaw 0 looks along +z and yaw 90 along -x.
        double ahead = speed > 1 ? motion.field_1352 / speed : -class_3532.method_15374(yaw * 0.017453292F);
        double aheadZ = speed > 1 ? motion.field_1350 / speed : class_3532.method_15362(yaw * 0.017453292F);
        int reading = ahead(far, boat.method_23317(), boat.method_23321(), ahead, aheadZ);
        // Catching the current takes paddling forward, sprinting and open water ahead.
        boolean portage = player.field_3913.field_3910 && reading == 1
                && class_310.method_1551().field_1690.field_1867.method_1434();

        boolean riding = ride.lordalix$riding();
        if (!riding) {
            // Offer the ride while paddling forward over open water.
            state = player.field_3913.field_3910 && reading == 1 ? State.OPEN : State.NONE;
            if (!portage) {
                return null;
            }
            riding = true;
            state = State.RIDING;
        }

        // Let go and brake once sprint is released over read water or while slowing, on paddling
        // back, on hitting something or when the water ahead is not open; brake without letting
        // go while the water ahead has not been read yet; otherwise carry.
        boolean release = (state == State.SLOWING || reading > 0) && !portage || player.field_3913.field_3909
                || boat.field_5976 || reading == 0;
        class_243 locked;
        if (release || reading < 0) {
            locked = OceanCurrent.brake(motion);
            // The ride ends once braking takes the speed under LETS_GO. From a speed of 1, at 0.85
            // kept per tick, that takes six ticks.
            riding = locked.method_37267() >= OceanCurrent.LETS_GO;
            state = !riding ? State.NONE : release ? State.SLOWING : State.RIDING;
        } else {
            double latitude = new MercatorGrid(metresPerBlock)
                    .geographic(boat.method_23317(), boat.method_23321()).latitude();
            locked = OceanCurrent.carry(motion, yaw, latitude);
            state = State.RIDING;
        }
        ride.lordalix$setRiding(riding);
        return locked;
    }

    /**
     * Samples the sea along the heading: 0 at the first sample that is not open water,
     * otherwise the lowest reading, 1 while every sample reads open.
     */
    private static int ahead(FarRenderer far, double x, double z, double dx, double dz) {
        int result = 1;
        for (int distance = 0; distance <= LOOK_AHEAD; distance += LOOK_STEP) {
            int read = far.sea(class_3532.method_15357(x + dx * distance),
                    class_3532.method_15357(z + dz * distance), 62);
            if (read == 0) {
                return 0;
            }
            // A negative (not yet read) sample pulls the result below zero, but a later 0 still
            // wins and returns at once.
            result = Math.min(result, read);
        }
        return result;
    }
}
