package io.lordalix.minecraft.cubic.client;

/**
 * Decides when the loaded world looks complete enough to be taken as the world's thumbnail.
 */
public final class WorldThumbnailReadiness {
    private WorldThumbnailReadiness() {
    }

    /**
     * Evaluates whether the current world is ready to be taken as a thumbnail.
     *
     * @param visibleNearMeshes Cubes with a visible near-field mesh.
     * @param pendingNearMeshes Cubes still awaiting near-field mesh work.
     * @param farRanges         Far-field ranges currently loaded.
     * @param farSettledInViewPercent Percent of far-field ranges settled in the view.
     * @return Whether the world is ready for a thumbnail.
     */
    public static boolean ready(
        final int visibleNearMeshes,
        final int pendingNearMeshes,
        final int farRanges,
        final int farSettledInViewPercent
    ) {
        // Any pending near mesh blocks readiness. After that, more than 10 visible near meshes
        // suffice, or more than 10 far ranges with all of them settled; exactly 10 is not enough.
        if (pendingNearMeshes != 0) return false;

        return visibleNearMeshes > 10
            || (farRanges > 10 && farSettledInViewPercent == 100);
    }
}
