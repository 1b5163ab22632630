// Stand-in for Bug Courier (an absent mod, not served by any registry): issue tracker makers; does nothing, only lets the mod compile.
package io.bugcourier.core;

/** Makes trackers. */
public final class Trackers {
    private Trackers() {
    }

    /** A tracker that opens a prefilled issue link made from {@code template}. */
    public static Tracker template(String name, String template) {
        return new Tracker() {
        };
    }
}
