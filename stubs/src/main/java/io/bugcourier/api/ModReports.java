// Stand-in for Bug Courier (an absent mod, not served by any registry): a mod's report settings; does nothing, only lets the mod compile.
package io.bugcourier.api;

import io.bugcourier.core.Tracker;

import java.util.function.Supplier;

/** A mod's report settings: where reports go, their labels and the facts attached. */
public interface ModReports {

    ModReports tracker(Tracker tracker);

    ModReports labels(String[] labels);

    /** A fact added to each report, read when the report is made. */
    ModReports context(String name, Supplier<String> value);
}
