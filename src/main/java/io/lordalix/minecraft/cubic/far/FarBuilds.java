/*
 * Keeps, for each cube, a small summary of its built blocks above the ground surface, and turns
 * those summaries into coarse voxels of far columns. summarize builds a Summary from one cube's
 * block states. put and putIfAbsent send it to the Square covering its x and z, and in gathers
 * summaries from every square a cube range touches. Squares are cached in memory, read lazily from
 * NBT files in one directory and marked dirty on change. flush writes dirty squares through a
 * temporary file. fold reads summaries back per far column and paints voxels whose bands are built
 * enough.
 */
package io.lordalix.minecraft.cubic.far;

import io.lordalix.minecraft.LordaLixMod;
import io.lordalix.minecraft.cubic.CubeKey;
import io.lordalix.minecraft.cubic.gen.FarColumn;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntBinaryOperator;

import javax.annotation.Nullable;

import net.minecraft.class_2246;
import net.minecraft.class_2397;
import net.minecraft.class_2404;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2505;
import net.minecraft.class_2507;
import net.minecraft.class_2512;
import net.minecraft.class_2520;
import net.minecraft.class_2680;
import net.minecraft.class_2826;
import net.minecraft.class_7522;
import net.minecraft.class_7923;

/**
 * Summaries of built blocks per cube, kept in one file per square of 256x256 cubes and read by cube range.
 */
public final class FarBuilds {
    /**
     * Cube x and z are shifted right by this to get square coordinates, so a square is 256 cubes
     * wide; the arithmetic shift floors, so cube x -1 falls in square -1.
     */
    private static final int SQUARE_SHIFT = 8;

    /** Format version of the square files; files with another version are ignored on load. */
    private static final int VERSION = 2;

    /** Marker file recording that the walk over old cubes has been completed. */
    private static final String SCANNED = "scanned-v" + VERSION;

    /**
     * A voxel shows a build when at least 1/FILL of its volume is built, read from {@code
     * lordalix.far.buildFill}.
     */
    static final int FILL = Math.clamp(Integer.getInteger("lordalix.far.buildFill", 8), 1, 64);

    /**
     * Holds the square files, named b.<squareX>.<squareZ>.nbt, and the scanned marker.
     */
    private final Path directory;

    /** What is built in one cube: the highest built block of each block column (-1 for none), the
     * lowest built block, and the block used most. */
    public record Summary(byte[] tops, int low, class_2680 block) {
        /** Block columns with something built in them. */
        public int area() {
            // A top of -1 marks an empty block column; built tops are local heights 0 to 15.
            int count = 0;
            for (byte top : tops) if (top >= 0) count++;
            return count;
        }

        /** Same content, ignoring which cube held it. */
        boolean same(Summary other) {
            // Blocks are compared by reference and tops by content; a null other is never the
            // same, so a first put always counts as a change.
            return other != null && block == other.block && low == other.low
                    && Arrays.equals(tops, other.tops);
        }
    }

    private final Map<Long, Square> squares = new ConcurrentHashMap<>();

    /** Squares that have a file on disk, listed once on first use. */
    private final Set<Long> known = ConcurrentHashMap.newKeySet();

    /**
     * Volatile so list() can skip its lock once the listing is done.
     */
    private volatile boolean listed;

    public FarBuilds(Path directory) {
        this.directory = directory;
    }

    /**
     * y is packed as 0 so these keys match the ones list() builds from file names.
     */
    private static long squareKey(int cubeX, int cubeZ) {
        return CubeKey.pack(cubeX >> SQUARE_SHIFT, 0, cubeZ >> SQUARE_SHIFT);
    }

    /**
     * What is built in this cube, or null when nothing is.
     *
     * @param surface the ground top per column, so only blocks above it are counted
     */
    @Nullable
    public static Summary summarize(class_7522<class_2680> states, int cubeX, int cubeY, int cubeZ,
                                    IntBinaryOperator surface) {
        // Counts each built state's blocks, keyed by reference.
        Map<class_2680, Integer> seen = new IdentityHashMap<>();
        byte[] tops = new byte[256];
        Arrays.fill(tops, (byte) -1);
        // World y of the cube's lowest block, e.g. cube y 3 gives 48.
        int baseY = cubeY << 4;
        // Starts above any local height, so the first built block found lowers it.
        int low = 16;
        boolean any = false;
        for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
            int ground = surface.applyAsInt((cubeX << 4) + x, (cubeZ << 4) + z);
            // Starts one above the ground, clamped to the cube: ground 50 in cube y 3 starts at
            // local y 3; ground at or above the cube's top skips the column.
            for (int y = Math.max(0, ground + 1 - baseY); y < 16; y++) {
                class_2680 state = states.method_12321(x, y, z);
                if (!built(state)) continue;
                any = true;
                if (y < low) low = y;
                // y only rises, so the last write is the column's highest built block.
                tops[x + (z << 4)] = (byte) y;
                seen.merge(state, 1, Integer::sum);
            }
        }
        if (!any) return null;
        // Placeholder only: any is true here, so seen is not empty and at least one entry replaces
        // it; ties go to whichever state the map iterates first.
        class_2680 best = class_2246.field_10340.method_9564();
        int most = 0;
        for (var entry : seen.entrySet()) if (entry.getValue() > most) {
            most = entry.getValue();
            best = entry.getKey();
        }
        return new Summary(tops, low, best);
    }

    /**
     * A state counts as built when method_26215 is false, its block is neither a class_2404 nor a
     * class_2397, and method_51366 is true.
     */
    static boolean built(class_2680 state) {
        return !state.method_26215()
                && !(state.method_26204() instanceof class_2404)
                && !(state.method_26204() instanceof class_2397)
                && state.method_51366();
    }

    public boolean put(long cubeKey, @Nullable Summary summary) {
        // A null summary never creates a square, so clearing a cube in a square with no file and
        // no cache returns false.
        Square square = square(CubeKey.x(cubeKey), CubeKey.z(cubeKey), summary != null);
        // True only when the stored content actually changed.
        return square != null && square.put(cubeKey, summary, false);
    }

    /** Stores the summary only if the cube has none yet. */
    boolean putIfAbsent(long cubeKey, Summary summary) {
        Square square = square(CubeKey.x(cubeKey), CubeKey.z(cubeKey), true);
        return square != null && square.put(cubeKey, summary, true);
    }

    /** Everything in a cube range, as cube key mapped to summary. */
    public Long2ObjectMap<Summary> in(int minX, int maxX, int minZ, int maxZ) {
        Long2ObjectOpenHashMap<Summary> found = new Long2ObjectOpenHashMap<>();
        // Walks every square the cube range overlaps, in square coordinates.
        for (int sz = minZ >> SQUARE_SHIFT; sz <= maxZ >> SQUARE_SHIFT; sz++)
            for (int sx = minX >> SQUARE_SHIFT; sx <= maxX >> SQUARE_SHIFT; sx++) {
                // Passes the square's first cube, which squareKey shifts back to the same square.
                Square square = square(sx << SQUARE_SHIFT, sz << SQUARE_SHIFT, false);
                // A square can reach past the range, so collect filters each cube itself.
                if (square != null) square.collect(minX, maxX, minZ, maxZ, found);
            }
        return found;
    }

    /** @param create also makes a square that has no file on disk */
    @Nullable
    private Square square(int cubeX, int cubeZ, boolean create) {
        long key = squareKey(cubeX, cubeZ);
        // Cached squares are returned without touching the disk listing.
        Square square = squares.get(key);
        if (square != null) return square;
        list();
        // Without create, only squares with a file on disk are opened.
        if (!create && !known.contains(key)) return null;
        // computeIfAbsent keeps one Square per key when threads race; a failed load is logged and
        // the square is cached with whatever it read before failing.
        return squares.computeIfAbsent(key, k -> {
            // The name format matches what list() parses.
            Square made = new Square(k, directory.resolve("b." + CubeKey.x(k) + "." + CubeKey.z(k) + ".nbt"));
            try {
                made.load();
            } catch (IOException | RuntimeException failure) {
                LordaLixMod.LOGGER.warn("Could not read far builds {}", made.file, failure);
            }
            return made;
        });
    }

    private void list() {
        // Double-checked: a cheap volatile read first, then a recheck under the lock.
        if (listed) return;
        synchronized (this) {
            if (listed) return;
            if (Files.isDirectory(directory)) try (var files = Files.list(directory)) {
                files.forEach(file -> {
                    String[] parts = file.getFileName().toString().split("\\.");
                    // Only names splitting into exactly four dot parts count, e.g. b.-3.7.nbt
                    // gives square -3, 7; a leftover .tmp file has five parts and is skipped.
                    if (parts.length != 4 || !parts[0].equals("b") || !parts[3].equals("nbt")) return;
                    try {
                        known.add(CubeKey.pack(Integer.parseInt(parts[1]), 0, Integer.parseInt(parts[2])));
                    } catch (NumberFormatException ignored) {
                        // not one of ours
                    }
                });
            } catch (IOException failure) {
                LordaLixMod.LOGGER.warn("Could not list far builds in {}", directory, failure);
            }
            // Set even after a listing failure, so listing is not retried.
            listed = true;
        }
    }

    boolean scanned() {
        // Only the marker's existence matters; its text is never read.
        return Files.exists(directory.resolve(SCANNED));
    }

    /** Records that the walk over old cubes is complete. */
    void markScanned() throws IOException {
        Files.createDirectories(directory);
        // The name carries VERSION, so a new version makes scanned() false again.
        Files.writeString(directory.resolve(SCANNED),
                "Builds in every cube saved before far builds were kept have been read.\n");
    }

    /** Writes only what changed since last time. */
    public synchronized void flush() {
        // Synchronized so two flushes never write the same square file at once.
        for (Square square : squares.values()) try {
            // A square that was deleted for being empty returns false and leaves known unchanged.
            if (square.flush()) known.add(square.key);
        } catch (IOException | RuntimeException failure) {
            // A failing square restores its dirty flag itself, so the next flush retries it.
            LordaLixMod.LOGGER.error("Could not write far builds {}", square.file, failure);
        }
    }

    /** Cubes held in memory. */
    public int cubes() {
        int sum = 0;
        for (Square square : squares.values()) sum += square.size();
        return sum;
    }

    /**
     * Summaries of one square keyed by full cube key, guarded by its own monitor; dirty marks
     * changes not yet written.
     */
    private static final class Square {
        final long key;
        final Path file;

        private final Long2ObjectOpenHashMap<Summary> cubes = new Long2ObjectOpenHashMap<>();
        private boolean dirty;

        Square(long key, Path file) {
            this.key = key;
            this.file = file;
        }

        /**
         * With keep, an existing summary is never replaced; removing a missing cube or storing the
         * same content returns false and leaves dirty alone.
         */
        synchronized boolean put(long cubeKey, @Nullable Summary summary, boolean keep) {
            Summary old = cubes.get(cubeKey);
            if (summary == null) {
                if (old == null) return false;
                cubes.remove(cubeKey);
            } else {
                if (keep && old != null || summary.same(old)) return false;
                cubes.put(cubeKey, summary);
            }
            dirty = true;
            return true;
        }

        synchronized int size() {
            return cubes.size();
        }

        /**
         * Scans every cube of the square; cost grows with the square's size, not the range.
         */
        synchronized void collect(int minX, int maxX, int minZ, int maxZ, Long2ObjectOpenHashMap<Summary> into) {
            var iterator = cubes.long2ObjectEntrySet().iterator();
            while (iterator.hasNext()) {
                var entry = iterator.next();
                long key = entry.getLongKey();
                int x = CubeKey.x(key);
                int z = CubeKey.z(key);
                if (x < minX || x > maxX || z < minZ || z > maxZ) continue;
                into.put(key, entry.getValue());
            }
        }

        synchronized void load() throws IOException {
            if (!Files.exists(file)) return;
            class_2487 root = class_2507.method_30613(file, class_2505.method_53898());
            // Another version leaves the square empty and not dirty; its file is only replaced
            // after a later change is flushed.
            if (root.method_10550("v") != VERSION) return;
            List<class_2680> palette = new ArrayList<>();
            // Type 10 is the NBT compound tag; palette order gives the indices that cubes' b
            // values refer to.
            for (class_2520 entry : root.method_10554("palette", 10))
                palette.add(class_2512.method_10681(class_7923.field_41175.method_46771(), (class_2487) entry));
            for (class_2520 entry : root.method_10554("cubes", 10)) {
                class_2487 cube = (class_2487) entry;
                byte[] tops = cube.method_10547("t");
                int block = cube.method_10550("b");
                // Cubes with a malformed tops array or a block index outside the palette are
                // skipped.
                if (tops.length != 256 || block < 0 || block >= palette.size()) continue;
                class_2680 state = palette.get(block);
                // A palette state that reads back as air is replaced by the default block.
                cubes.put(cube.method_10537("k"), new Summary(tops, cube.method_10550("lo"),
                        state.method_26215() ? class_2246.field_10340.method_9564() : state));
            }
        }

        boolean flush() throws IOException {
            class_2487 root = new class_2487();
            boolean empty;
            // The NBT tree is built under the lock but written outside it, so puts are not held up
            // by disk I/O.
            synchronized (this) {
                if (!dirty) return false;
                // Cleared before writing; the catch below sets it again if the write fails.
                dirty = false;
                empty = cubes.isEmpty();
                Map<class_2680, Integer> index = new HashMap<>();
                class_2499 palette = new class_2499();
                class_2499 list = new class_2499();
                for (var entry : cubes.long2ObjectEntrySet()) {
                    Summary summary = entry.getValue();
                    Integer id = index.get(summary.block());
                    if (id == null) {
                        // Ids follow first appearance: blocks A, B, A get ids 0, 1, 0.
                        index.put(summary.block(), id = palette.size());
                        palette.add(class_2512.method_10686(summary.block()));
                    }
                    class_2487 cube = new class_2487();
                    cube.method_10544("k", entry.getLongKey());
                    cube.method_10570("t", summary.tops());
                    cube.method_10569("lo", summary.low());
                    cube.method_10569("b", id);
                    list.add(cube);
                }
                root.method_10569("v", VERSION);
                root.method_10566("palette", palette);
                root.method_10566("cubes", list);
            }
            try {
                // An emptied square removes its file instead of writing an empty one.
                if (empty) {
                    Files.deleteIfExists(file);
                    return false;
                }
                Files.createDirectories(file.getParent());
                // Writing to a sibling and moving it atomically means the file is never seen
                // half-written.
                Path temp = file.resolveSibling(file.getFileName() + ".tmp");
                class_2507.method_30614(root, temp);
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                return true;
            } catch (IOException | RuntimeException failure) {
                synchronized (this) {
                    // Marks the square for another try on the next flush.
                    dirty = true;
                }
                throw failure;
            }
        }
    }

    /**
     * Paints the builds over one far column into its sections: each voxel band of a column that is at
     * least 1/FILL built gets the band's most common block. Returns how many voxels were set.
     */
    public static int fold(int level, int columnX, int columnZ, Long2ObjectMap<Summary> builds,
                           FarColumn column, Sections sections) {
        if (builds.isEmpty()) return 0;
        // A far column spans cubes cubes per side across 16 voxels; level 6 gives 64 cubes, 4
        // cubes per voxel and voxels 64 blocks on each side.
        int cubes = 1 << level;
        int perVoxel = cubes >> 4;
        int voxel = 1 << level;
        // World cube coordinates of the column's first cube.
        int minX = columnX * cubes;
        int minZ = columnZ * cubes;

        // Group the cubes by column so each column's stack is handled once.
        Map<Long, List<Long>> stacks = new HashMap<>();
        // Keys with y set to 0 gather every cube of one cube column into a stack.
        for (long key : builds.keySet()) {
            stacks.computeIfAbsent(CubeKey.pack(CubeKey.x(key), 0, CubeKey.z(key)), k -> new ArrayList<>()).add(key);
        }

        int[] grounds = new int[256];
        boolean[] measured = new boolean[256];
        // Built blocks per voxel band, keyed by voxel column in the high half and band in the low half.
        Map<Long, Map<class_2680, Integer>> bins = new HashMap<>();
        Map<Long, Long> counts = new HashMap<>();
        int[] tops = new int[256];

        for (List<Long> stack : stacks.values()) {
            long key = stack.get(0);
            // Every key in a stack shares x and z, so the first one locates the voxel column.
            int vx = (CubeKey.x(key) - minX) / perVoxel;
            int vz = (CubeKey.z(key) - minZ) / perVoxel;
            // Cubes outside this far column are ignored.
            if (vx < 0 || vx > 15 || vz < 0 || vz > 15) continue;
            int at = vx + (vz << 4);
            // Each voxel column's ground is measured only once, however many stacks fall in it.
            if (!measured[at]) {
                grounds[at] = groundTop(column, vx, vz);
                measured[at] = true;
            }
            // The unsigned 16-bit drop over 256 is a fractional block shift of the band edges: 384
            // gives 1.5.
            float drop = Short.toUnsignedInt(column.drops[at]) / 256f;
            // Lowest built world y of the whole stack.
            int base = Integer.MAX_VALUE;
            // Highest built world y per block column, MIN_VALUE for none.
            Arrays.fill(tops, Integer.MIN_VALUE);
            Map<class_2680, Integer> made = new IdentityHashMap<>();
            for (long section : stack) {
                Summary summary = builds.get(section);
                int baseY = CubeKey.y(section) << 4;
                base = Math.min(base, baseY + summary.low());
                for (int i = 0; i < 256; i++) if (summary.tops()[i] >= 0) {
                    tops[i] = Math.max(tops[i], baseY + summary.tops()[i]);
                }
                // Each cube's block is weighted by how many block columns it covers.
                made.merge(summary.block(), summary.area(), Integer::sum);
            }
            class_2680 block = class_2246.field_10340.method_9564();
            int most = 0;
            for (var entry : made.entrySet()) if (entry.getValue() > most) {
                most = entry.getValue();
                block = entry.getKey();
            }
            // First world y above the ground voxel row: ground 3, voxel 64, drop 0 gives ceil(256
            // - 0.5) = 256.
            int above = (int) Math.ceil((double) (grounds[at] + 1) * voxel - drop - 0.5);
            // Each block column is counted as filled from this height up to its top.
            int from = Math.max(base, above);
            for (int i = 0; i < 256; i++) {
                int top = tops[i];
                if (top < from) continue;
                // Band holding a height is floor((y + 0.5 + drop) / voxel): y 256, drop 0 gives
                // band 4.
                int k = Math.floorDiv((int) Math.floor(from + 0.5 + drop), voxel);
                int last = Math.floorDiv((int) Math.floor(top + 0.5 + drop), voxel);
                for (; k <= last; k++) {
                    // Band k covers ceil(k*voxel - drop - 0.5) to one below the next band's start,
                    // clipped to this column: band 4 of 64 with drop 0 is 256 to 319.
                    int low = Math.max(from, (int) Math.ceil((double) k * voxel - drop - 0.5));
                    int high = Math.min(top, (int) Math.ceil((double) (k + 1) * voxel - drop - 0.5) - 1);
                    if (high < low) continue;
                    // The mask keeps a negative band from filling the high half that holds the
                    // voxel column.
                    long bin = (long) at << 32 | k & 0xFFFFFFFFL;
                    counts.merge(bin, (long) (high - low + 1), Long::sum);
                    bins.computeIfAbsent(bin, b -> new IdentityHashMap<>()).merge(block, high - low + 1, Integer::sum);
                }
            }
        }

        // Blocks a band needs to show: a 64 voxel with FILL 8 needs 64^3 / 8 = 32768.
        long needed = (long) voxel * voxel * voxel / FILL;
        int shown = 0;
        for (var entry : counts.entrySet()) {
            if (entry.getValue() < needed) continue;
            long bin = entry.getKey();
            int at = (int) (bin >>> 32);
            // The low 32 bits cast back to the signed band.
            int k = (int) bin;
            // Bands at or below the ground are left to the terrain.
            if (k <= grounds[at]) continue;
            // The band is the voxel row; its section is row >> 4 counted from the column's bottom,
            // within the 64 sections kept.
            int index = (k >> 4) - column.bottom;
            if (index < 0 || index >= 64) continue;
            // Paint the band with its most common block.
            class_2680 best = class_2246.field_10340.method_9564();
            int most = 0;
            for (var block : bins.get(bin).entrySet()) if (block.getValue() > most) {
                most = block.getValue();
                best = block.getKey();
            }
            // at packs x in the low four bits and z above them; the row within the section is k &
            // 15.
            sections.section(column, index).method_12256(at & 15, k & 15, at >> 4, best, false);
            shown++;
        }
        return shown;
    }

    static int groundTop(FarColumn column, int vx, int vz) {
        // Scans from the highest section down for the first voxel that is not air and not a
        // class_2404.
        for (int i = column.sections.size() - 1; i >= 0; i--) {
            var section = column.sections.get(i);
            if (section == null) continue;
            for (int y = 15; y >= 0; y--) {
                class_2680 state = section.method_12254(vx, y, vz);
                if (!state.method_26215() && !(state.method_26204() instanceof class_2404))
                    return (column.bottom + i << 4) + y;
            }
        }
        // With nothing found, the ground is the row just below the column's lowest section.
        return (column.bottom << 4) - 1;
    }

    public interface Sections {
        class_2826 section(FarColumn column, int index);
    }
}
