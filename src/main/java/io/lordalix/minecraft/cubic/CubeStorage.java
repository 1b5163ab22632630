/*
 * Keeps saved cube tags on disk in region files, each covering 8 cubes along every axis, and holds
 * opened regions in memory. Every lookup first runs listRegions, which scans the directory once
 * for region file names, so a region that was never saved or put returns nothing without touching
 * the disk. A put goes into a Region's map and marks it dirty. flush and flushLater write the
 * dirty regions on one writer thread, then letGo drops regions that have been idle for over a
 * minute. A file that cannot be parsed is moved aside and its region starts over empty; a file
 * that cannot be read, or cannot be moved, blocks its region so that it is never written, and
 * either case is reported to the listener set through onProblem.
 */
package io.lordalix.minecraft.cubic;

import io.lordalix.geography.globe.NamedThreads;
import io.lordalix.minecraft.LordaLixMod;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.class_2487;
import net.minecraft.class_2505;
import net.minecraft.class_2507;

/**
 * Cube blocks on the disk, grouped by region (8³ cubes in one file). A region
 * file is read whole, then answers from memory while it stays open.
 */
public final class CubeStorage {

    /** A region file that could not be read, and where it was set aside, if it was. */
    public record Problem(Path file, @Nullable Path keptAs) {
    }

    /**
     * Timestamp for the name of a damaged file's kept copy. It only goes down to the second, so
     * two copies made in the same second fall back to the numbered suffix in setAside.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    /**
     * A region coordinate is the cube coordinate shifted right by 3. The shift is arithmetic and
     * rounds down, so cube x -1 lands in region -1 and cube x 9 in region 1.
     */
    private static final int REGION_SHIFT = 3;
    /**
     * Sixty seconds: letGo may drop a region only after it has gone unused for longer than this.
     */
    private static final long KEEP_NANOS = 60_000_000_000L;

    private final Path directory;
    /**
     * Open regions by region key; only letGo removes entries.
     */
    private final Map<Long, Region> regions = new ConcurrentHashMap<>();
    /**
     * Region keys found on disk by listRegions or given a put; read and the range scans check this
     * first, so they never create or load a region that does not exist.
     */
    private final Set<Long> known = ConcurrentHashMap.newKeySet();
    /**
     * Volatile so the unlocked first check in listRegions sees a scan finished on another thread.
     */
    private volatile boolean listed;

    /**
     * A single thread, so writeAll from flush and from flushLater never run at the same time.
     */
    private final ExecutorService writer = Executors
            .newSingleThreadExecutor(NamedThreads.daemon("Earth cube writer"));
    /**
     * True from the moment a flushLater task is queued until it ends, so repeated calls do not
     * pile up tasks.
     */
    private final AtomicBoolean writing = new AtomicBoolean();
    /**
     * Volatile so a listener set later is seen by the writer thread and by readers; it does
     * nothing by default.
     */
    private volatile Consumer<Problem> problems = problem -> {
    };

    public CubeStorage(Path directory) {
        this.directory = directory;
    }

    /**
     * Replaces the previous listener instead of adding to it.
     */
    public void onProblem(Consumer<Problem> listener) {
        this.problems = listener;
    }

    public Path directory() {
        return directory;
    }

    /** Hands over every saved cube block, whole files read at a time. */
    public void forEachSaved(BiConsumer<Long, class_2487> visit) throws IOException {
        listRegions();
        for (long region : known) {
            // An open region is copied so that edits not yet flushed are included. Otherwise the
            // file is decoded directly, without keeping a Region, so that a full pass does not
            // fill the cache.
            Region open = regions.get(region);
            Map<Long, class_2487> cubes = open != null
                    ? open.copy()
                    : decode(fileOf(region));
            // decode returns null only when reading or parsing fails. region() takes a cube key,
            // so the region coordinates are shifted back to that region's corner cube, which
            // regionKey maps back to the same region.
            if (cubes == null) {
                // Unreadable: open the region, which sets a damaged file aside.
                cubes = region(CubeKey.pack(CubeKey.x(region) << REGION_SHIFT,
                        CubeKey.y(region) << REGION_SHIFT, CubeKey.z(region) << REGION_SHIFT)).copy();
            }
            for (Map.Entry<Long, class_2487> entry : cubes.entrySet()) {
                visit.accept(entry.getKey(), entry.getValue());
            }
        }
    }

    @Nullable
    private static Map<Long, class_2487> decode(Path file) {
        // A missing file yields an empty map, because a listed region may have had no file yet.
        // Any other failure yields null, and nothing is cached.
        try {
            return parse(Files.readAllBytes(file));
        }
        catch (NoSuchFileException absent) {
            return new HashMap<>();
        }
        catch (IOException | RuntimeException failure) {
            return null;
        }
    }

    private static Map<Long, class_2487> parse(byte[] bytes) throws IOException {
        // Only the "cubes" child of the root is used; a child whose name does not parse as a long
        // is dropped.
        class_2487 all = class_2507.method_10629(new ByteArrayInputStream(bytes),
                class_2505.method_53898()).method_10562("cubes");
        Map<Long, class_2487> cubes = new HashMap<>();
        for (String name : all.method_10541()) {
            try {
                cubes.put(Long.parseLong(name), all.method_10562(name));
            }
            catch (NumberFormatException e) {
                // Not a cube key: left out.
            }
        }
        return cubes;
    }

    private Path fileOf(long region) {
        // The name uses region coordinates, for example r.0.-1.2.nbt, which is the pattern
        // listRegions accepts.
        return directory.resolve("r." + CubeKey.x(region) + "." + CubeKey.y(region) + "."
                + CubeKey.z(region) + ".nbt");
    }

    private static long regionKey(long cubeKey) {
        return CubeKey.pack(CubeKey.x(cubeKey) >> REGION_SHIFT,
                CubeKey.y(cubeKey) >> REGION_SHIFT,
                CubeKey.z(cubeKey) >> REGION_SHIFT);
    }

    private Region region(long cubeKey) {
        // Creating a Region does not read the file; its first access does.
        return regions.computeIfAbsent(regionKey(cubeKey), key -> new Region(fileOf(key)));
    }

    @Nullable
    public class_2487 read(long cubeKey) throws IOException {
        listRegions();
        if (!known.contains(regionKey(cubeKey))) {
            // Otherwise null means the region has no entry for this cube.
            return null; // no such region saved or put: do not go looking for it
        }
        return region(cubeKey).get(cubeKey);
    }

    public void put(long cubeKey, class_2487 tag) throws IOException {
        // The put runs inside compute, so letGo cannot drop the region between lookup and put.
        regions.compute(regionKey(cubeKey), (key, region) -> {
            // The put only goes to memory; it reaches the disk with a later flush.
            Region target = region != null ? region : new Region(fileOf(key));
            target.put(cubeKey, tag);
            return target;
        });
        // With the key added, read and the scans find the region before it is ever written.
        known.add(regionKey(cubeKey));
    }

    /**
     * Saved cubes whose column is inside the square: only the regions that
     * touch the area are opened.
     */
    public LongList savedIn(int minX, int maxX, int minZ, int maxZ) throws IOException {
        listRegions();
        LongArrayList found = new LongArrayList();
        for (long region : known) {
            int rx = CubeKey.x(region);
            int rz = CubeKey.z(region);
            // The bounds are inclusive cube x and z. With minX 5 and maxX 20, regions 0 to 2 pass,
            // and in region 0 the check below drops cubes 0 to 4.
            if (rx < minX >> REGION_SHIFT || rx > maxX >> REGION_SHIFT
                    || rz < minZ >> REGION_SHIFT || rz > maxZ >> REGION_SHIFT) {
                continue;
            }
            int ry = CubeKey.y(region);
            // Opening through region() keeps the region cached until letGo drops it.
            for (long key : region(CubeKey.pack(rx << REGION_SHIFT, ry << REGION_SHIFT, rz << REGION_SHIFT)).keys()) {
                int x = CubeKey.x(key);
                int z = CubeKey.z(key);
                if (x >= minX && x <= maxX && z >= minZ && z <= maxZ) {
                    found.add(key);
                }
            }
        }
        return found;
    }

    /**
     * Saved cubes at this cube height or above, in any column. A region is
     * opened only if its top cube is that high.
     */
    public LongList savedFrom(int minY) throws IOException {
        listRegions();
        LongArrayList found = new LongArrayList();
        for (long region : known) {
            int rx = CubeKey.x(region);
            int ry = CubeKey.y(region);
            int rz = CubeKey.z(region);
            // Region ry covers cubes ry*8 to ry*8+7. Region 2 covers cubes 16 to 23, so it is
            // skipped once minY is 24 or more.
            if ((ry << REGION_SHIFT) + (1 << REGION_SHIFT) - 1 < minY) {
                continue;
            }
            for (long key : region(CubeKey.pack(rx << REGION_SHIFT, ry << REGION_SHIFT, rz << REGION_SHIFT)).keys()) {
                if (CubeKey.y(key) >= minY) {
                    found.add(key);
                }
            }
        }
        return found;
    }

    private void listRegions() throws IOException {
        if (listed) {
            return;
        }
        synchronized (this) {
            if (listed) {
                return;
            }
            if (Files.isDirectory(directory)) {
                try (Stream<Path> files = Files.list(directory)) {
                    files.forEach(file -> {
                        String[] parts = file.getFileName().toString().split("\\.");
                        // Copies such as r.0.0.0.nbt.tmp or r.0.0.0.nbt.corrupt-... split into
                        // more than five parts, so they are never listed as regions.
                        if (parts.length != 5 || !parts[0].equals("r") || !parts[4].equals("nbt")) {
                            return; // not a region file: leave it alone
                        }
                        try {
                            known.add(CubeKey.pack(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]),
                                    Integer.parseInt(parts[3])));
                        }
                        catch (NumberFormatException e) {
                            // Not a region file after all: do not touch.
                        }
                    });
                }
            }
            // This is set even when the directory is absent. After that, only put adds keys.
            listed = true;
        }
    }

    /** Writes every changed region on the writer thread, without waiting. */
    public void flushLater() {
        // When a task is already queued or running, none is added. Regions changed after that task
        // has passed them stay dirty for a later flush.
        if (writing.compareAndSet(false, true)) {
            writer.execute(() -> {
                try {
                    writeAll();
                }
                catch (IOException | RuntimeException failure) {
                    LordaLixMod.LOGGER.error("Could not write cube regions", failure);
                }
                finally {
                    writing.set(false);
                }
            });
        }
        // This runs right away on the caller's thread; idle keeps dirty and writing regions, so no
        // unsaved edit is dropped.
        letGo();
    }

    /** Writes everything dirty and waits. */
    public void flush() throws IOException {
        try {
            // The write waits behind any queued flushLater task on the same thread.
            writer.submit(() -> {
                writeAll();
                return null;
            }).get();
        }
        catch (InterruptedException failure) {
            Thread.currentThread().interrupt();
            throw new IOException(failure);
        }
        catch (ExecutionException failure) {
            // An IOException from the write is rethrown as is; any other cause is wrapped.
            throw failure.getCause() instanceof IOException io ? io : new IOException(failure.getCause());
        }
        letGo();
    }

    /** The edits reach the disk first, then the writer is done. */
    public void close() throws IOException {
        try {
            flush();
        }
        finally {
            // In a finally block so the thread stops even when the flush fails.
            writer.shutdown();
        }
    }

    private void writeAll() throws IOException {
        // The directory may not exist yet when the first region is written.
        Files.createDirectories(directory);
        for (Region region : regions.values()) {
            region.flush();
        }
    }

    private void letGo() {
        long now = System.nanoTime();
        for (Long key : regions.keySet()) {
            // Checking and removing inside computeIfPresent is atomic with respect to put's
            // compute, so a region cannot be dropped while a put is adding to it.
            regions.computeIfPresent(key, (k, region) -> region.idle(now) ? null : region);
        }
    }

    /** One region file: its cubes in the memory, the damage remembered. */
    private final class Region {

        private final Path file;
        /**
         * Null until the first access loads it.
         */
        private Map<Long, class_2487> cubes;
        private boolean dirty;
        /**
         * True while flush writes its snapshot outside the lock.
         */
        private boolean writing;
        /**
         * Set once and never cleared, so the region stays in memory and unwritten.
         */
        private boolean blocked;
        private long used = System.nanoTime();

        Region(Path file) {
            this.file = file;
        }

        private Map<Long, class_2487> load() {
            used = System.nanoTime();
            // Every access, including one that finds the map loaded, renews the idle timer.
            if (cubes != null) {
                return cubes;
            }
            cubes = new HashMap<>();
            byte[] bytes;
            try {
                bytes = Files.readAllBytes(file);
            }
            catch (NoSuchFileException absent) {
                return cubes; // nothing saved here: an empty region, not a damage
            }
            catch (IOException failure) {
                block(failure);
                return cubes;
            }
            try {
                // When parse fails the assignment never happens, so cubes stays the empty map made
                // above.
                cubes = CubeStorage.parse(bytes);
            }
            catch (IOException | RuntimeException failure) {
                setAside(failure);
            }
            return cubes;
        }

        /**
         * Moves the damaged file aside and starts the region over empty; if the
         * move fails, the region is blocked instead.
         */
        private void setAside(Exception failure) {
            String stamp = LocalDateTime.now().format(STAMP);
            Path kept = file.resolveSibling(file.getFileName() + ".corrupt-" + stamp);
            // The first free name wins: with -corrupt-stamp taken, -2 is tried, then -3.
            for (int n = 2; Files.exists(kept); n++) {
                kept = file.resolveSibling(file.getFileName() + ".corrupt-" + stamp + "-" + n);
            }
            try {
                Files.move(file, kept);
            }
            catch (IOException moveFailure) {
                failure.addSuppressed(moveFailure);
                block(failure);
                return;
            }
            LordaLixMod.LOGGER.error(
                    "Region file {} is damaged; kept it as {} and generating its area again", file, kept, failure);
            problems.accept(new Problem(file, kept));
        }

        private void block(Exception failure) {
            blocked = true;
            // The region keeps its empty map, so reads see no cubes while the file stays as it
            // was.
            LordaLixMod.LOGGER.error("Could not read region file {}; leaving it as it is, and edits in "
                    + "its area are not saved until the game restarts", file, failure);
            problems.accept(new Problem(file, null));
        }

        synchronized Map<Long, class_2487> copy() {
            return new HashMap<>(load());
        }

        synchronized class_2487 get(long key) {
            return load().get(key);
        }

        synchronized long[] keys() {
            // load() runs first, so the field read in the loop is never null.
            long[] keys = new long[load().size()];
            int i = 0;
            for (long key : cubes.keySet()) {
                keys[i++] = key;
            }
            return keys;
        }

        synchronized void put(long key, class_2487 tag) {
            // The file is loaded first, so cubes already saved there are kept when the region is
            // written back.
            load().put(key, tag);
            dirty = true;
        }

        synchronized boolean idle(long now) {
            return !blocked && !dirty && !writing && now - used > KEEP_NANOS;
        }

        void flush() throws IOException {
            class_2487 all = new class_2487();
            boolean written = false;
            synchronized (this) {
                // dirty is cleared inside the lock, so a put during the write sets it again and is
                // written next time.
                if (!dirty || blocked) {
                    return;
                }
                for (Map.Entry<Long, class_2487> entry : cubes.entrySet()) {
                    all.method_10566(Long.toString(entry.getKey()), entry.getValue());
                }
                dirty = false;
                writing = true;
            }
            try {
                class_2487 root = new class_2487();
                root.method_10569("v", 1);
                root.method_10566("cubes", all);
                Path temp = file.resolveSibling(file.getFileName() + ".tmp");
                // The tags are written to a temporary file and forced to the disk before an atomic
                // move, so the region file always holds either the old complete contents or the
                // new ones.
                class_2507.method_30614(root, temp);
                try (FileChannel channel = FileChannel.open(temp, StandardOpenOption.WRITE)) {
                    channel.force(true);
                }
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                written = true;
            }
            finally {
                synchronized (this) {
                    writing = false;
                    // On failure the region is marked dirty again so that a later flush retries.
                    if (!written) {
                        dirty = true;
                    }
                }
            }
        }
    }
}
