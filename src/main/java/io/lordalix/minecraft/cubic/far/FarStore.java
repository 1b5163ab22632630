package io.lordalix.minecraft.cubic.far;

import io.lordalix.geography.globe.NamedThreads;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.annotation.Nullable;

/**
 * keeps far terrain columns on disk
 * 
 * each region is one file with the columns laid end to end, 
 * where the numbers of the file's name say where its columns are. 
 * replacing one is adding it to the end of the file and moving the index to the new place; 
 * the space left behind is taken back by compacting now and then
 * 
 * a column that is taken back is written down as not there, 
 * and a put queued with an older epoch is not written
 */
public final class FarStore implements AutoCloseable {

    /**
     * regions are REGION by REGION columns; floorDiv puts negative coordinates in the region
     * below, so x of -1 falls in region -1 and x of -33 in region -2
     */
    static final int REGION = 32;

    private static final int MAGIC = 0x46415231;
    /**
     * a record header is magic (4 bytes), key (8), deflated length (4) and CRC32 (4): 20 bytes,
     * followed by the deflated column
     */
    private static final int HEADER = 20;
    private static final int FORMAT = 1;
    /**
     * two minutes without use before a region file is closed
     */
    private static final long IDLE_NANOS = 2L * 60_000_000_000L;
    /**
     * dead bytes must pass at least 1 MiB before a region is compacted
     */
    private static final long COMPACT_BYTES = 1L << 20;

    private final Path directory;
    private final long limit;
    private final String stamp;
    private final Consumer<String> log;

    /**
     * one thread does all the opening, writing, removing and closing, so these never overlap and
     * run in the order queued
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(NamedThreads.daemon("Earth far store", 1));
    private final Map<Long, Region> regions = new ConcurrentHashMap<>();
    /** how many times each column has been taken back this session */
    private final Map<Long, Integer> epochs = new ConcurrentHashMap<>();
    /** the columns being written down as not there that the writer has not finished with yet */
    private final Map<Long, Integer> removing = new ConcurrentHashMap<>();

    private final AtomicLong hits = new AtomicLong();
    private final AtomicLong misses = new AtomicLong();
    private final AtomicLong puts = new AtomicLong();

    /** set once the stamp has been checked */
    private volatile boolean ready;
    private volatile boolean closed;
    /**
     * only read and written on the writer thread
     */
    private long lastSweep = System.nanoTime();

    public FarStore(Path directory, String stamp, long limit, Consumer<String> log) {
        this.directory = directory;
        this.limit = limit;
        this.stamp = stamp;
        this.log = log;
        // queued first, so open finishes before any put or remove runs; until it does, get and put
        // do nothing
        this.writer.execute(this::open);
    }

    /** forgets every column kept */
    public void empty() {
        if (closed) {
            return;
        }
        // cleared before queueing so gets and puts stop until the folder is opened again
        ready = false;
        this.writer.execute(() -> {
            for (Region region : regions.values()) {
                region.close();
            }
            try {
                // without a stamp file, open clears the whole folder and writes a new one; regions
                // kept in the map reread their now missing files as empty
                Files.deleteIfExists(directory.resolve("stamp"));
            } catch (IOException e) {
                log.accept("Far terrain is not kept on disk this session: " + e);
                return;
            }
            open();
        });
    }

    // disk

    /** looks at the stamp, and clears the folder if it was written for another one; otherwise trims it to the limit */
    private void open() {
        try {
            Path stamps = directory.resolve("stamp");
            // the format number is part of the stamp, so changing FORMAT also clears the folder
            String wanted = FORMAT + "|" + stamp;
            String found;
            try {
                found = Files.readString(stamps, StandardCharsets.UTF_8);
            } catch (NoSuchFileException e) {
                found = null;
            }
            if (!wanted.equals(found)) {
                // no stamp at all is the first run or an emptied store, and is not worth a message
                if (found != null && !closed) {
                    log.accept("Far terrain kept on disk was made by another build; it is made again as it is seen");
                }
                clear();
                Files.createDirectories(directory);
                Files.writeString(stamps, wanted, StandardCharsets.UTF_8);
            } else {
                trim();
            }
            ready = true;
        } catch (IOException | RuntimeException e) {
            log.accept("Far terrain is not kept on disk this session: " + e);
        }
    }

    private void clear() throws IOException {
        if (!Files.isDirectory(directory)) {
            return;
        }
        Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path folder, IOException failure) throws IOException {
                // the folder itself is kept; only the folders under it go, each after its contents
                if (!folder.equals(directory)) {
                    Files.delete(folder);
                }
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private void trim() throws IOException {
        if (limit <= 0L || !Files.isDirectory(directory)) {
            return;
        }
        List<Kept> files = new ArrayList<>();
        long[] total = new long[1];
        Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) {
                if (file.getFileName().toString().endsWith(".far")) {
                    // opening a region sets its file time to now, so this is the last time the
                    // file was opened or created
                    files.add(new Kept(file, attributes.size(), attributes.lastModifiedTime()));
                    total[0] += attributes.size();
                }
                return FileVisitResult.CONTINUE;
            }
        });
        if (total[0] <= limit) {
            return;
        }
        // the files used longest ago go first, down to nine tenths of the limit
        files.sort(Comparator.comparing(Kept::used));
        long before = total[0];
        for (Kept kept : files) {
            // divided before multiplying: a limit of 1000 MB stops at 900 MB, and a limit of 15
            // bytes stops at 9
            if (total[0] <= limit / 10L * 9L) {
                break;
            }
            Files.deleteIfExists(kept.file());
            total[0] -= kept.size();
        }
        log.accept("Far terrain kept on disk trimmed from " + (before >> 20) + " MB to " + (total[0] >> 20) + " MB");
    }

    // regions

    private static long regionKey(long key) {
        // the region key uses the same key layout as a column key, with region coordinates in
        // place of column ones
        return Far.key(Far.level(key), Math.floorDiv(Far.x(key), REGION), Math.floorDiv(Far.z(key), REGION));
    }

    private Region region(long key) {
        // the file is directory/level/regionX.regionZ.far
        return regions.computeIfAbsent(regionKey(key), region -> new Region(directory.resolve(Integer.toString(Far.level(region)))
                .resolve(Far.x(region) + "." + Far.z(region) + ".far")));
    }

    /** a taken column gets a new epoch: a put made with the old one must not take its place */
    public int epoch(long key) {
        // 0 for a column never taken back this session
        return epochs.getOrDefault(key, 0);
    }

    // read and write 

    @Nullable
    public byte[] get(long key) {
        // a column whose removal is still queued must not be read back from its old record
        if (!ready || closed || removing.containsKey(key)) {
            return null;
        }
        byte[] found = null;
        try {
            found = region(key).read(key);
        } catch (IOException | RuntimeException e) {
            // a file that fails to read is deleted whole, and the read counts as a miss
            drop(key, e);
        }
        (found == null ? misses : hits).incrementAndGet();
        return found;
    }

    /**
     * keeps a column
     * 
     * the epoch is checked again on the writer, 
     * so a column taken back after the epoch was read is not written
     */
    public void put(long key, int epoch, byte[] column) {
        if (!ready || closed) {
            return;
        }
        writer.execute(() -> {
            // looked at again here: the store may have been emptied, or the column taken back
            // after the put was queued
            if (!ready || epoch(key) != epoch) {
                return;
            }
            try {
                region(key).append(key, column);
                puts.incrementAndGet();
            } catch (IOException | RuntimeException e) {
                drop(key, e);
            }
            sweep();
        });
    }

    /** a column taken back from the world is no longer on the disk either */
    public void remove(long key) {
        if (closed) {
            return;
        }
        // bumped before queueing, so any put already queued with the old epoch finds it changed
        // and is skipped
        epochs.merge(key, 1, Integer::sum);
        // until the writer has marked it, get treats it as not there
        removing.merge(key, 1, Integer::sum);
        writer.execute(() -> {
            try {
                // the counter below is still let go when the store is not ready
                if (ready) {
                    region(key).append(key, null);
                }
            } catch (IOException | RuntimeException e) {
                drop(key, e);
            } finally {
                // the entry goes away when the last pending removal is done
                removing.computeIfPresent(key, (k, count) -> count <= 1 ? null : count - 1);
            }
        });
    }

    private void drop(long key, Exception failure) {
        // taken out of the map first, so the next use of the key makes a new Region for the same
        // path
        Region region = regions.remove(regionKey(key));
        if (region == null) {
            return;
        }
        log.accept("Far terrain file " + region.file + " could not be used and is dropped: " + failure);
        region.delete();
    }

    /** closes the region files not used for a while */
    private void sweep() {
        long now = System.nanoTime();
        // 30 seconds between sweeps; only puts call sweep
        if (now - lastSweep < 30_000_000_000L) {
            return;
        }
        lastSweep = now;
        for (Region region : regions.values()) {
            region.closeIfIdle(now);
        }
    }

    // wind down

    public String describe() {
        return hits + " far columns read from disk, " + misses + " not there, " + puts + " written";
    }

    /** waits for everything queued to be written */
    void flush() {
        try {
            // the writer is one thread, so once this empty task has run, everything queued before
            // it has too
            writer.submit(() -> { }).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        // set before queueing so no new puts are taken; puts already queued still run before the
        // regions close
        closed = true;
        writer.execute(() -> {
            for (Region region : regions.values()) {
                region.close();
            }
            regions.clear();
        });
        writer.shutdown();
        try {
            // gives up after 10 seconds and returns even if the writer has not finished
            writer.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // deflate

    private static byte[] deflate(byte[] bytes) {
        Deflater deflater = new Deflater(Deflater.BEST_SPEED);
        try {
            deflater.setInput(bytes);
            deflater.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length / 4 + 64);
            // the column's size comes first as 4 big-endian bytes, so a stored column is never
            // empty and a length of 0 can only mean removed
            out.writeBytes(ByteBuffer.allocate(4).putInt(bytes.length).array());
            byte[] buffer = new byte[8192];
            while (!deflater.finished()) {
                out.write(buffer, 0, deflater.deflate(buffer));
            }
            return out.toByteArray();
        } finally {
            deflater.end();
        }
    }

    private static byte[] inflate(byte[] packed) throws IOException {
        int size = ByteBuffer.wrap(packed).getInt();
        // a damaged size prefix would otherwise allocate up to 2 GB; 64 MiB is the most taken
        if (size < 0 || size > (64 << 20)) {
            throw new IOException("Far column of " + size + " bytes");
        }
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(packed, 4, packed.length - 4);
            byte[] bytes = new byte[size];
            int read = 0;
            while (read < size) {
                int n = inflater.inflate(bytes, read, size - read);
                // no bytes while finished or short of input means the data ends before size bytes
                // came out
                if (n == 0 && (inflater.finished() || inflater.needsInput())) {
                    throw new IOException("Far column cut short");
                }
                read += n;
            }
            return bytes;
        } catch (DataFormatException e) {
            throw new IOException(e);
        } finally {
            inflater.end();
        }
    }

    private static final class Region {

        final Path file;

        @Nullable
        private FileChannel channel;
        /** column key to where it is in the file, and how many of its bytes are kept */
        @Nullable
        private Map<Long, long[]> index;
        /** the bytes in the file, and of them how many columns still use */
        private long size;
        private long live;
        private long used = System.nanoTime();

        Region(Path file) {
            this.file = file;
        }

        /**
         * reads the file's records into the index
         * 
         * a damaged or unfinished tail is cut off the file
         */
        private void open(boolean create) throws IOException {
            used = System.nanoTime();
            // an index loaded without a channel belongs to a file that did not exist; a write
            // still has to create it
            if (index != null && (channel != null || !create)) {
                return;
            }
            Map<Long, long[]> found = new HashMap<>();
            // reading a missing file neither creates it nor fails; it gives an empty index
            if (!create && !Files.exists(file)) {
                index = found;
                return;
            }
            Files.createDirectories(file.getParent());
            FileChannel opened = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
            try {
                long end = opened.size();
                long at = 0;
                long kept = 0;
                ByteBuffer header = ByteBuffer.allocate(HEADER);
                // the scan stops at the first record with a wrong magic, a negative length or a
                // length past the end; checksums are only checked on read
                while (at + HEADER <= end) {
                    header.clear();
                    if (opened.read(header, at) < HEADER) {
                        break;
                    }
                    header.flip();
                    if (header.getInt() != MAGIC) {
                        break;
                    }
                    long key = header.getLong();
                    int length = header.getInt();
                    if (length < 0 || at + HEADER + length > end) {
                        break;
                    }
                    // a later record replaces an earlier one for the same key; an empty one takes it away
                    long[] old = length == 0 ? found.remove(key) : found.put(key, new long[] {at, length });
                    if (old != null) {
                        // kept ends as the bytes of the records the index still points to
                        kept -= old[1] + HEADER;
                    }
                    if (length > 0) {
                        kept += length + HEADER;
                    }
                    at += HEADER + length;
                }
                if (at < end) {
                    // cut back to the last whole record, so the next append follows it directly
                    opened.truncate(at);
                }
                size = at;
                live = kept;
                try {
                    // the new time makes trim treat this file as just used
                    Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis()));
                } catch (IOException ignored) {
                    // a file time the system will not take is not a reason to do without the file
                }
            } catch (IOException | RuntimeException failure) {
                opened.close();
                throw failure;
            }
            this.channel = opened;
            this.index = found;
        }

        synchronized byte[] read(long key) throws IOException {
            open(false);
            long[] place = index.get(key);
            // no channel means the file does not exist
            if (place == null || channel == null) {
                return null;
            }
            ByteBuffer record = ByteBuffer.allocate(HEADER + (int) place[1]);
            while (record.hasRemaining()) {
                if (channel.read(record, place[0] + record.position()) < 0) {
                    throw new IOException("Far column past the file's end");
                }
            }
            record.flip();
            // skips magic, key and length (4 + 8 + 4 bytes) to reach the checksum
            record.position(16);
            int crc = record.getInt();
            byte[] packed = new byte[(int) place[1]];
            record.get(packed);
            CRC32 check = new CRC32();
            check.update(packed);
            // both sides keep the low 32 bits of the CRC as an int, so they compare equal
            if ((int) check.getValue() != crc) {
                throw new IOException("Far column fails its checksum");
            }
            return inflate(packed);
        }

        /** keeps the column deflated, or marks it as not there if the column is null */
        synchronized void append(long key, @Nullable byte[] column) throws IOException {
            // a removal does not create the file
            open(column != null);
            // a column the index does not have needs no removal record
            if (column == null && !index.containsKey(key)) {
                return;
            }
            byte[] packed = column == null ? new byte[0] : deflate(column);
            CRC32 check = new CRC32();
            check.update(packed);
            ByteBuffer record = ByteBuffer.allocate(HEADER + packed.length);
            record.putInt(MAGIC).putLong(key).putInt(packed.length).putInt((int) check.getValue()).put(packed).flip();
            // size is the end of the last whole record, also after a damaged tail was cut off
            long at = size;
            while (record.hasRemaining()) {
                channel.write(record, at + record.position());
            }
            size += HEADER + packed.length;
            long[] old = column == null ? index.remove(key) : index.put(key, new long[] {at, packed.length });
            if (old != null) {
                live -= old[1] + HEADER;
            }
            if (column != null) {
                live += packed.length + HEADER;
            }
            // compacts when dead bytes pass both 1 MiB and the live bytes: with 3 MiB live, once
            // the file grows past 6 MiB
            if (size - live > Math.max(COMPACT_BYTES, live)) {
                compact();
            }
        }

        /** writes the live columns again into a new file, and puts it over the one there */
        private void compact() throws IOException {
            Path temp = file.resolveSibling(file.getFileName() + ".tmp");
            Map<Long, long[]> moved = new HashMap<>();
            long at = 0;
            try (FileChannel out = FileChannel.open(temp, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
                for (Map.Entry<Long, long[]> entry : index.entrySet()) {
                    // records are copied as they are, header and checksum included, without
                    // inflating
                    int length = HEADER + (int) entry.getValue()[1];
                    ByteBuffer record = ByteBuffer.allocate(length);
                    while (record.hasRemaining()) {
                        if (channel.read(record, entry.getValue()[0] + record.position()) < 0) {
                            throw new IOException("Far column past the file's end");
                        }
                    }
                    record.flip();
                    while (record.hasRemaining()) {
                        out.write(record, at + record.position());
                    }
                    moved.put(entry.getKey(), new long[] {at, entry.getValue()[1] });
                    at += length;
                }
            }
            // the old file is closed before the new one is moved over it
            channel.close();
            channel = null;
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            this.channel = FileChannel.open(file, StandardOpenOption.READ, StandardOpenOption.WRITE);
            this.index = moved;
            // only live records were copied, so nothing in the new file is dead
            this.live = at;
            this.size = at;
        }

        synchronized void closeIfIdle(long now) {
            // used is set each time the region is opened for a read or write
            if (now - used >= IDLE_NANOS) {
                close();
            }
        }

        synchronized void close() {
            try {
                if (channel != null) {
                    channel.close();
                }
            } catch (IOException ignored) {
            }
            channel = null;
            // with no index, the next use reads the file again
            index = null;
        }

        synchronized void delete() {
            close();
            try {
                Files.deleteIfExists(file);
            } catch (IOException ignored) {
            }
        }
    }

}
