package io.lordalix.minecraft.cubic.client;

/** Upload time budget; starting is always allowed until the first upload. */
final class CubeUploadBudget {
    private final long nanos;
    private long spent;
    private boolean uploaded;

    CubeUploadBudget(final long nanos) {
        this.nanos = nanos;
    }

    boolean mayStart() {
        // Time spent cannot block a start before the first upload. With a 1 ms budget, 3 ms spent
        // without an upload still allows starting.
        return !this.uploaded || this.spent < this.nanos;
    }

    void spend(final long nanos, final boolean uploaded) {
        this.spent += nanos;
        this.uploaded |= uploaded;
    }
}
