/*
 * Keeps a shared on-disk cache of downloaded files under a size limit. write puts each file in
 * place through a per-thread temporary file, and read and used mark a file in the session set and
 * refresh its modification time. limit sets the root and byte budget, and grew counts bytes
 * written so that trim runs on a background thread once a tenth of the budget has been added. trim
 * walks the tree and deletes unused files, oldest modification time first, until the cache is at
 * nine tenths of the limit.
 */
package io.lordalix.geography.globe;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * The downloaded-data cache on disk that every source shares. Files are written whole (through a
 * temporary file, so a crash never leaves half a file), and a file's modification time is the last
 * time it was used, so that a size limit can drop the least recently used files first. Files used
 * this session are never dropped.
 */
public final class DiskCache {

    /** Where the cache tells what it trimmed; the mod points it at its log. */
    public static volatile Consumer<String> log = message -> {};

    /**
     * Normalised absolute paths of every file read, written or marked this session; trim never
     * deletes these.
     */
    private static final Set<Path> USED = ConcurrentHashMap.newKeySet();
    /**
     * Bytes written since the last trim was scheduled, compared against a tenth of the limit.
     */
    private static final AtomicLong GROWN = new AtomicLong();
    private static volatile Path root;
    private static volatile long maxBytes;

    private DiskCache() {}

    /** Reads a whole cached file and marks it used. */
    public static byte[] read(Path path) throws IOException {
        byte[] bytes = Files.readAllBytes(path);
        used(path);
        return bytes;
    }

    /** Writes a whole cached file, creating its folders; an empty file is a valid marker. */
    public static void write(Path path, byte[] bytes) throws IOException {
        write(path, bytes, "file");
    }

    /** Writes a whole cached file; {@code what} names it in the log when it can't be kept. */
    public static void write(Path path, byte[] bytes, String what) throws IOException {
        // The temporary name carries the thread id, so two threads writing the same path never
        // write into one temporary file.
        Path part = path.resolveSibling(path.getFileName() + "." + Thread.currentThread().threadId() + ".part");
        try {
            Files.createDirectories(path.getParent());
            Files.write(part, bytes);
            try {
                // The move replaces the file in one step where the file system allows it;
                // otherwise it falls back to a plain replacing move.
                Files.move(part, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException notAtomic) {
                Files.move(part, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException failed) {
            // On any failure the temporary file is removed and the error is logged and rethrown,
            // and the file is neither marked used nor counted as growth.
            Files.deleteIfExists(part);
            log.accept("Could not keep the " + what + " " + path + " in the Earth cache: " + failed);
            throw failed;
        }
        USED.add(path.toAbsolutePath().normalize());
        grew(bytes.length);
    }

    /** Marks a cached file used now, so the limit drops it last; a missing file is ignored. */
    public static void used(Path path) {
        USED.add(path.toAbsolutePath().normalize());
        try {
            // The modification time serves as the last-use time that trim sorts by.
            Files.setLastModifiedTime(path, FileTime.fromMillis(System.currentTimeMillis()));
        } catch (IOException | UncheckedIOException ignored) {
            // An unwritable or vanished file only loses its place in the order.
        }
    }

    /**
     * Keeps the cache under {@code root} at most {@code maxBytes} large, trimming it now and again
     * whenever a tenth of the limit has been written since; 0 keeps everything.
     */
    public static void limit(Path root, long maxBytes) {
        DiskCache.root = root.toAbsolutePath().normalize();
        DiskCache.maxBytes = maxBytes;
        // Growth is counted afresh from this call, and the first trim is scheduled at once.
        GROWN.set(0);
        trimLater();
    }

    private static void grew(long bytes) {
        long limit = maxBytes;
        // For example, with a 1000 MB limit a trim is scheduled once more than 100 MB has been
        // written since the last one; a limit of 0 never counts.
        if (limit > 0 && GROWN.addAndGet(bytes) > limit / 10) {
            GROWN.set(0);
            trimLater();
        }
    }

    private static void trimLater() {
        if (maxBytes > 0 && root != null) {
            // Each trim runs on a new minimum-priority daemon thread; trim is synchronized, so
            // overlapping runs wait for one another.
            NamedThreads.daemon("Earth cache trim", Thread.MIN_PRIORITY).newThread(DiskCache::trim).start();
        }
    }

    /** Drops the files used longest ago, never one used this session, down to nine tenths of the limit. */
    static synchronized void trim() {
        Path top = root;
        long limit = maxBytes;
        if (top == null || limit <= 0 || !Files.isDirectory(top)) {
            return;
        }
        // Only files not used this session become candidates, but every file's size counts toward
        // the total.
        record Kept(Path file, long size, FileTime used) {}
        List<Kept> files = new ArrayList<>();
        long[] total = {0};
        try {
            Files.walkFileTree(top, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) {
                    total[0] += attributes.size();
                    if (!USED.contains(file.toAbsolutePath().normalize())) {
                        files.add(new Kept(file, attributes.size(), attributes.lastModifiedTime()));
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException failure) {
                    // A file that can't be read is skipped and the walk carries on.
                    return FileVisitResult.CONTINUE;
                }
            });
            // Nothing is deleted until the cache exceeds the limit itself.
            if (total[0] <= limit) {
                return;
            }
            files.sort(Comparator.comparing(Kept::used));
            long before = total[0];
            for (Kept kept : files) {
                // Deletion stops at nine tenths of the limit, so a 1000 MB limit trims down to 900
                // MB. If every file is in use, the loop ends with the cache still over the limit.
                if (total[0] <= limit / 10L * 9L) {
                    break;
                }
                Files.deleteIfExists(kept.file());
                total[0] -= kept.size();
            }
            // Shifting by 20 reports sizes in mebibytes, rounded down.
            log.accept("Earth data cache trimmed from " + (before >> 20) + " MB to " + (total[0] >> 20) + " MB");
        } catch (IOException | UncheckedIOException failed) {
            log.accept("Earth data cache could not be trimmed: " + failed);
        }
    }
}
