package io.lordalix.minecraft.cubic.compat;

/**
 * Implemented on levels by a mixin, to tell whether a level is one of
 * Sable's tall carriers.
 */
public interface SableCarrier {
    /** True when this level is a tall carrier; see {@link SableCompat#tallCarrier}. */
    boolean lordalix$tallCarrier();
}
