// Stand-in for Bug Courier (an absent mod, not served by any registry): an issue tracker; does nothing, only lets the mod compile.
package io.bugcourier.core;

/** Where reports are filed. */
public interface Tracker {
}
