package io.lordalix.geography.globe;

import java.util.function.Supplier;

/**
 * A further elevation model that refines the heights of the coarse tiles where it has data.
 */
public interface ElevationLayer {

    /** Names the stored result; change it whenever the rule changes. */
    String id();

    /** Replaces the heights at every pixel the model covers, nothing elsewhere. */
    void refine(int zoom, int x, int y, float[] heights);

    /** Lets the model start reading what refining this tile needs; does nothing by default. */
    default void prefetch(int zoom, int x, int y) {}

    /** Prepares one tile ahead of refining it; none by default. */
    default Object plan(int zoom, int x, int y) { return null; }

    /** Refines the heights with a prepared plan; by default the plan is ignored. */
    default void refine(int zoom, int x, int y, float[] heights, Object plan) { refine(zoom, x, y, heights); }

    /** Whether an edited block takes the ground from this model instead of from the coarse one. */
    default boolean replaces(Supplier<Object> plan) { return false; }
}
