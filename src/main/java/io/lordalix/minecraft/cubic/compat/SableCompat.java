package io.lordalix.minecraft.cubic.compat;

import io.lordalix.minecraft.LordaLixMod;
import io.lordalix.minecraft.cubic.Cube;
import io.lordalix.minecraft.cubic.CubeWorld;
import io.lordalix.minecraft.cubic.Cubic;
import io.lordalix.minecraft.cubic.CubicLevel;
import io.lordalix.minecraft.cubic.ServerCubeWorld;
import io.lordalix.minecraft.platform.Loader;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import javax.annotation.Nullable;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2826;
import net.minecraft.class_3218;
import net.minecraft.class_4076;

/**
 * Optional Sable support for the {@link Cubic Earth} levels: keeps
 * Sable's plot area in the level's chunks, loads cubes Sable writes
 * into, passes terrain edits on to Sable's physics, and asks Sable about
 * ship shade and riders. Everything in Sable is reached by reflection.
 */
public final class SableCompat {
    /** Whether Sable is loaded, checked once. */
    public static final boolean LOADED = Loader.INSTANCE.isModLoaded("sable");

    /** Heights used for Sable's carrier levels and its sensors. */
    public static final int CARRIER_MIN_Y = -64;
    /**
     * Carrier levels span y -64 up to 320.
     */
    public static final int CARRIER_HEIGHT = 384;
    public static final int SENSOR_MIN_Y = 63;
    /**
     * 10,000 blocks above SENSOR_MIN_Y.
     */
    public static final int SENSOR_MAX_Y = 10_063;

    /** Start of Sable's plot grid on both axes, in plots. */
    private static final int PLOT_ORIGIN = 10_000;

    private SableCompat() {}

    /** Keeps the chunk range covering Sable's plot grid in {@code level}. */
    public static void keepPlots(class_1937 level) {
        int logSide = staticInt("DEFAULT_LOG_SIZE_LENGTH", 7);
        int logPlot = staticInt("DEFAULT_LOG_PLOT_SIZE", 7);
        // Plots shifted to chunks. With both at 7: min = 10000 << 7 = 1,280,000, max = (10128 <<
        // 7) - 1 = 1,296,383.
        int min = PLOT_ORIGIN << logPlot;
        int max = ((PLOT_ORIGIN + (1 << logSide)) << logPlot) - 1;
        ((CubicLevel) level).lordalix$keepInChunks(min, min, max, max);
    }

    /** Whether {@code level} is one of the carriers: true only for
     *  Earth levels when Sable is loaded. */
    public static boolean tallCarrier(class_1937 level) {
        // Needs no Sable state: only whether Sable is loaded and the level is an Earth one.
        return LOADED && Cubic.isCubic(level.method_27983());
    }

    /** One of Sable's plot-scheme constants, read from its field so no
     * stale copy lives here; {@code fallback} when it can't be read. */
    private static int staticInt(String field, int fallback) {
        try {
            // A static field, so getInt takes null; each missing field logs its own warning.
            return Class.forName("dev.ryanhcode.sable.api.sublevel.SubLevelContainer")
                    .getField(field).getInt(null);
        } catch (ReflectiveOperationException | LinkageError failure) {
            LordaLixMod.LOGGER.warn(
                    "Sable plot size {} not found; assuming {}", field, fallback);
            return fallback;
        }
    }

    /** The cube world at a block column of {@code level}, or {@code null}. */
    @Nullable
    public static CubeWorld cubes(@Nullable class_1937 level, int blockX, int blockZ) {
        return level == null ? null : CubicLevel.at(level, blockX, blockZ);
    }

    /** Sets a block, first loading its cube when it's missing and the
     * call is on the server world's own thread. */
    @Nullable
    public static class_2680 set(
            CubeWorld cubes, class_2338 pos, class_2680 state, boolean moving) {
        // Only the server world's own thread loads; elsewhere the set goes ahead with the cube
        // still missing.
        if (cubes.cubeAtBlock(pos.method_10263(), pos.method_10264(), pos.method_10260()) == null
                && cubes instanceof ServerCubeWorld server && server.isOwnerThread()) {
            // >> 4 floors negatives too: block -1 is in cube -1.
            server.loadNow(pos.method_10263() >> 4, pos.method_10264() >> 4, pos.method_10260() >> 4);
        }
        return cubes.setBlockState(pos, state, moving);
    }

    /**
     * Tells Sable's physics system about a block change in a loaded cube
     * through its {@code handleBlockChange}. Does nothing without the
     * cube or Sable's hooks; after a failed call the hook is dropped.
     */
    public static void worldEdit(
            class_3218 level, CubeWorld cubes,
            class_2338 pos, class_2680 old, class_2680 state) {
        Cube cube = cubes.cubeAtBlock(pos.method_10263(), pos.method_10264(), pos.method_10260());
        // The hooks are first looked up only once a loaded cube is found.
        if (cube == null || !physicsHandles()) return;
        try {
            // No physics system means the change is passed on to nothing.
            Object system = physics.invoke(container.invoke(level));
            if (system != null) {
                blockChange.invoke(system,
                        class_4076.method_18682(pos), cube.section,
                        pos.method_10263() & 15, pos.method_10264() & 15, pos.method_10260() & 15,
                        old, state);
            }
        } catch (Throwable failure) {
            LordaLixMod.LOGGER.warn(
                    "Sable physics did not take a block change at {}", pos, failure);
            // handlesTried stays true, so physicsHandles answers false from now on.
            blockChange = null;
        }
    }


    /**
     * Whether a Sable ship shades {@code pos} from the sky, asked of
     * Sable's own sky check. Only answered in Earth levels with Sable
     * loaded, at or above the level's top; false everywhere else.
     */
    public static boolean highShade(class_1937 level, class_2338 pos) {
        if (!LOADED
                || !Cubic.isCubic(level.method_27983())
                || pos.method_10264() < level.method_31600()) {
            return false;
        }
        // Looked up once; a failed lookup leaves shade null for good.
        if (!shadeTried) {
            shadeTried = true;
            try {
                shade = MethodHandles.publicLookup().findStatic(
                        Class.forName("dev.ryanhcode.sable.mixinhelpers.entity."
                                + "sublevels_block_sky.SubLevelsBlockSkyMixinHelper"),
                        "checkSkyWithSublevels",
                        MethodType.methodType(boolean.class,
                                class_1937.class, class_2338.class));
            } catch (ReflectiveOperationException | LinkageError failure) {
                LordaLixMod.LOGGER.warn(
                        "Sable ship shade check not found; ships won't shade mobs high up", failure);
            }
        }
        if (shade == null) return false;
        try {
            // invokeExact needs the static types to match the handle exactly: (class_1937,
            // class_2338) to boolean.
            return (boolean) shade.invokeExact(level, pos);
        } catch (Throwable failure) {
            LordaLixMod.LOGGER.warn(
                    "Sable ship shade check failed at {}", pos, failure);
            // Dropped after one failure; not looked up again, since shadeTried stays set.
            shade = null;
            return false;
        }
    }

    /**
     * The sub-level Sable says an entity is tracking, or {@code null}
     * when there is none or Sable can't be asked.
     */
    @Nullable
    public static Object shipOf(class_1297 entity) {
        if (!LOADED) return null;
        if (!ridingTried) {
            ridingTried = true;
            try {
                Class<?> extension = Class.forName("dev.ryanhcode.sable.mixinterface.entity."
                        + "entity_sublevel_collision.EntityMovementExtension");
                // asType widens to (class_1297) to Object so invokeExact below matches; the
                // receiver is cast to the extension type on each call.
                riding = MethodHandles.publicLookup().findVirtual(extension,
                                "sable$getTrackingSubLevel",
                                MethodType.methodType(Class.forName(
                                        "dev.ryanhcode.sable.sublevel.SubLevel")))
                        .asType(MethodType.methodType(Object.class, class_1297.class));
            } catch (ReflectiveOperationException | LinkageError failure) {
                LordaLixMod.LOGGER.warn(
                        "Sable rider check not found; the jet stream won't slow ships for their riders", failure);
            }
        }
        if (riding == null) return null;
        try {
            return riding.invokeExact(entity);
        } catch (Throwable failure) {
            LordaLixMod.LOGGER.warn(
                    "Sable rider check failed", failure);
            // ridingTried stays set, so a failure turns the check off for good.
            riding = null;
            return null;
        }
    }

    /** Handle to Sable's {@code getContainer} for a server level. */
    static MethodHandle serverContainerHandle() throws ReflectiveOperationException {
        Class<?> containers = Class.forName("dev.ryanhcode.sable.api.sublevel.SubLevelContainer");
        Class<?> server = Class.forName("dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer");
        return MethodHandles.publicLookup().findStatic(containers, "getContainer",
                MethodType.methodType(server, class_3218.class));
    }

    private static boolean physicsHandles() {
        if (handlesTried) return blockChange != null;
        handlesTried = true;
        try {
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            container = serverContainerHandle();
            // The container class is taken from the handle's return type rather than loaded again.
            Class<?> server = container.type().returnType();
            Class<?> system = Class.forName(
                    "dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem");
            physics = lookup.findVirtual(server, "physicsSystem", MethodType.methodType(system));
            blockChange = lookup.findVirtual(system, "handleBlockChange", MethodType.methodType(
                    void.class,
                    class_4076.class, class_2826.class,
                    int.class, int.class, int.class,
                    class_2680.class, class_2680.class));
        } catch (ReflectiveOperationException | LinkageError failure) {
            LordaLixMod.LOGGER.warn(
                    "Sable physics hooks not found; ships won't see terrain edits made after they arrive", failure);
        }
        // If a later lookup failed, container or physics may be set, yet the hooks count as
        // missing.
        return blockChange != null;
    }

    /**
     * Plain statics without synchronization.
     */
    @Nullable private static MethodHandle shade;
    private static boolean shadeTried;
    @Nullable private static MethodHandle riding;
    private static boolean ridingTried;
    @Nullable private static MethodHandle container, physics, blockChange;
    private static boolean handlesTried;
}
