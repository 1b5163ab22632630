package io.lordalix.geography;

/** A requested dataset or coverage is unavailable for a position. */
public final class MissingTerrainException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Thrown when data is uncached with network disabled, absent, or an oversized block.
     */
    public MissingTerrainException(String message) {
        super(message);
    }
}
