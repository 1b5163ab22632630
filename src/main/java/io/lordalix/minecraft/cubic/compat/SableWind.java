package io.lordalix.minecraft.cubic.compat;

import io.lordalix.minecraft.LordaLixMod;
import io.lordalix.minecraft.cubic.Cubic;
import io.lordalix.minecraft.cubic.jet.JetStream;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.class_1936;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Lets the jet streams carry Sable ships.
 *
 * <p>Every server tick each ship inside a stream is nudged along x toward the stream's wind
 * speed. The nudge is limited to a small change per tick, so engines can still fight it.
 *
 * <p>Every access to Sable is reflective. If the hooks can't be found or a call fails, it is
 * logged once and the ships are left alone from then on.
 */
public final class SableWind {
    /**
     * Each tick closes 3% of the gap between the wind target and the ship's x speed; with a target
     * of 30 and a speed of 10 the nudge is 20 × 0.03 = 0.6.
     */
    private static final double RESPONSE = 0.03;
    /**
     * Caps that proportional step at ±1 per tick; a gap of 100 would give 3 and is clamped to 1.
     * The catch-up step below is capped at the same amount.
     */
    private static final double MAX_CHANGE = 1.0;
    /** Fastest speed a ship with a player aboard is pushed toward. */
    private static final double RIDDEN_TOP = 40.0;
    /**
     * Zero angular change passed with every push; it is shared and never written.
     */
    private static final Vector3dc NONE = new Vector3d();
    /** The speed we expect each ship to be carrying after our last nudge. */
    private static final Map<Object, Double> EXPECTED = new WeakHashMap<>();

    private static MethodHandle container;
    private static MethodHandle subLevels;
    private static MethodHandle pose;
    private static MethodHandle position;
    private static MethodHandle handle;
    private static MethodHandle velocity;
    private static MethodHandle push;
    private static boolean tried;
    private static boolean broken;

    private SableWind() {
    }

    public static void tick(class_1936 level) {
        // Does nothing on non-server levels or non-cubic dimensions, and never again once a
        // failure has set broken.
        if (!SableCompat.LOADED || broken || !(level instanceof class_3218 world) || !Cubic.isCubic(world.method_27983())) {
            return;
        }
        // lookUp runs at most once, because it sets tried itself; if it fails, broken stops every
        // later tick at the check above.
        if (!tried && !lookUp()) {
            return;
        }
        try {
            var ships = container.invoke(world);
            if (ships == null) {
                return;
            }
            Vector3d current = new Vector3d();
            // Ships with a player aboard.
            Set<Object> ridden = Collections.newSetFromMap(new IdentityHashMap<>());
            for (class_3222 player : world.method_18456()) {
                Object ship = SableCompat.shipOf(player);
                if (ship != null) {
                    ridden.add(ship);
                }
            }
            for (Object ship : (List<?>) subLevels.invoke(ships)) {
                double fromSeaLevel = ((Vector3dc) position.invoke(pose.invoke(ship))).y();
                double strength = JetStream.strength(fromSeaLevel);
                // Only ships inside a stream are looked up and pushed.
                Object body = strength > 0 ? handle.invoke(ship) : null;
                if (body == null) {
                    // Forget the expectation when a ship is outside the streams, so re-entering
                    // later doesn't trigger a catch-up from a stale speed.
                    EXPECTED.remove(ship);
                    continue;
                }
                // current is reused for every ship; the velocity is read into it, not taken from a
                // return value.
                velocity.invoke(body, current);
                double target = 1440.0 * strength * 1.15;
                if (ridden.contains(ship)) {
                    // Ships carrying a player are held to a gentler speed.
                    target = Math.min(target, RIDDEN_TOP);
                }
                double nudge = Math.max(-MAX_CHANGE, Math.min(MAX_CHANGE, (target - current.x) * RESPONSE));
                // Make up any speed lost since the last nudge, up to the wind.
                Double expected = EXPECTED.get(ship);
                // Catch up only when the ship is slower than we left it and still below the
                // target. With expected 20, target 30 and current 5 the push is 0.75 + 1 = 1.75.
                if (expected != null && current.x < expected && current.x < target) {
                    nudge += Math.min(MAX_CHANGE, Math.min(expected, target) - current.x);
                }
                push.invoke(body, new Vector3d(nudge, 0, 0), NONE);
                // Assumes the push lands in full; next tick's comparison measures any loss against
                // this value.
                EXPECTED.put(ship, current.x + nudge);
            }
        } catch (Throwable e) {
            // Errors other than LinkageError are rethrown. Linkage failures and exceptions disable
            // the wind for good.
            if (e instanceof Error fatal && !(e instanceof LinkageError)) {
                throw fatal;
            }
            LordaLixMod.LOGGER.warn("Jet stream could not move Sable ships; "
                + "leaving them to their own propellers", e);
            broken = true;
        }
    }

    private static boolean lookUp() {
        // Set before trying, so a failed lookup is not retried every tick.
        tried = true;
        try {
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            container = SableCompat.serverContainerHandle();
            // The container class is taken from the handle's return type rather than being named
            // here.
            Class<?> serverContainer = container.type().returnType();
            Class<?> ship = Class.forName("dev.ryanhcode.sable.sublevel.ServerSubLevel");
            Class<?> poseType = Class.forName("dev.ryanhcode.sable.companion.math.Pose3d");
            Class<?> handles = Class.forName("dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle");
            subLevels = lookup.findVirtual(serverContainer, "getAllSubLevels",
                MethodType.methodType(List.class));
            pose = lookup.findVirtual(ship, "logicalPose", MethodType.methodType(poseType));
            position = lookup.findVirtual(poseType, "position",
                MethodType.methodType(Vector3d.class));
            handle = lookup.findStatic(handles, "of",
                MethodType.methodType(handles, ship));
            velocity = lookup.findVirtual(handles, "getLinearVelocity",
                MethodType.methodType(Vector3d.class, Vector3d.class));
            push = lookup.findVirtual(handles, "addLinearAndAngularVelocity",
                MethodType.methodType(void.class, Vector3dc.class, Vector3dc.class));
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            LordaLixMod.LOGGER.warn("Sable ship hooks not found; the jet stream won't carry ships", e);
            broken = true;
            return false;
        }
    }
}
