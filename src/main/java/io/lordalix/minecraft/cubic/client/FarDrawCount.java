package io.lordalix.minecraft.cubic.client;

/**
 * How many ranges far terrain last reported as submitted, reset by {@link #begin}.
 */
final class FarDrawCount {
    private int ranges;

    void begin() {
        ranges = 0;
    }

    void submitted(int count) {
        // Replaces the count rather than adding to it.
        ranges = count;
    }

    /**
     * The ranges last reported as submitted.
     */
    int ranges() {
        return ranges;
    }
}
