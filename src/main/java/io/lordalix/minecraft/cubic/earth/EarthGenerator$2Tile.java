package io.lordalix.minecraft.cubic.earth;

/**
 * A zoom level and a tile position within it.
 */
record EarthGenerator$2Tile(int zoom, int x, int y) {
}
