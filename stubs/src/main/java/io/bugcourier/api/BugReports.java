// Stand-in for Bug Courier (an absent mod, not served by any registry): its report API; does nothing, only lets the mod compile.
package io.bugcourier.api;

import java.util.function.Consumer;

/** Registers a mod's bug-report settings and opens the report form. */
public final class BugReports {
    private BugReports() {
    }

    /** Sets up reports for {@code modId}. */
    public static void register(String modId, Consumer<ModReports> setup) {
    }

    /** Opens the report form of {@code modId}. */
    public static void open(String modId) {
    }
}
