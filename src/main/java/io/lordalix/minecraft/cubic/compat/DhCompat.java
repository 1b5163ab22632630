package io.lordalix.minecraft.cubic.compat;

import io.lordalix.minecraft.LordaLixMod;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Switches Distant Horizons off inside the Earth world and back on outside it,
 * through its API, reflectively.
 */
final class DhCompat {
    /**
     * The nested class is named with '$', as Class.forName requires.
     */
    private static final String CONFS = "com.seibel.distanthorizons.api.DhApi$Delayed";

    /** What gets switched: rendering and distant world generation. */
    private static final String[][] OPTIONS = {
            {"graphics", "renderingEnabled"},
            {"worldGenerator", "enableDistantWorldGeneration"}
    };

    /** Whether Distant Horizons is currently paused. */
    private static boolean paused;

    /** The API couldn't be used; no further attempts are made. */
    private static boolean unsupported;

    private DhCompat() {}

    /**
     * Brings the addon's settings into line with whether we are in a cubic dimension.
     *
     * @return {@code false} while the API's configs are not available yet, so the
     *         caller retries; {@code true} otherwise.
     */
    static boolean update(boolean inCubicWorld) {
        // Returns true when already in the wanted state, or when the API has been given up on.
        if (inCubicWorld == paused || unsupported) {
            return true;
        }
        try {
            // Looked up again on each call, so nothing is cached between attempts.
            Field field = Class.forName(CONFS).getField("configs");
            Object configs = field.get(null);
            if (configs == null) {
                // Not available yet: try again later.
                return false;
            }
            for (String[] path : OPTIONS) {
                // Each pair is a group accessor on the configs type, then an option accessor on
                // that group's return type.
                Method group = field.getType().getMethod(path[0]);
                Method option = group.getReturnType().getMethod(path[1]);
                Object value = option.invoke(group.invoke(configs));
                // Off in the Earth world; elsewhere the override is cleared.
                if (inCubicWorld) {
                    // Pausing sets an explicit false. Resuming clears the value instead of setting
                    // true.
                    option.getReturnType().getMethod("setValue", Object.class).invoke(value, false);
                } else {
                    option.getReturnType().getMethod("clearValue").invoke(value);
                }
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Any failure stops all further attempts for this run. It returns true so the caller
            // stops retrying.
            unsupported = true;
            LordaLixMod.LOGGER.warn("This Distant Horizons version can't be paused through"
                    + " its API, so it keeps drawing in the Earth world", e);
            return true;
        }
        // Set only after every option was switched.
        paused = inCubicWorld;
        LordaLixMod.LOGGER.info("Distant Horizons {} for the Earth world",
                inCubicWorld ? "paused" : "resumed");
        return true;
    }

    static boolean paused() {
        return paused;
    }
}
