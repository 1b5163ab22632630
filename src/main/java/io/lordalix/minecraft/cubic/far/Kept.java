package io.lordalix.minecraft.cubic.far;

import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

/** a far terrain file on disk found while trimming, with its size and when it was last used */
record Kept(Path file, long size, FileTime used) { }
