package io.lordalix.minecraft.cubic;

import io.lordalix.minecraft.platform.Platform;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.class_1937;
import net.minecraft.class_1944;
import net.minecraft.class_1959;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2343;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3610;
import net.minecraft.class_5558;
import net.minecraft.class_5562;
import net.minecraft.class_6880;

// CubeWorld is the contract through which the rest of the server reads and
// writes blocks in the cubic level.
/**
 * Where the level lives now that blocks no longer pick their storage.
 *
 * <p>Every block read and write dispatches on whether a cube is loaded there;
 * an unloaded cube reads as unloaded.
 *
 * <p>This class also maintains the column-top height map — the highest
 * sky-darkening block per X/Z — which lighting and heightmaps consult.
 */
public abstract class CubeWorld {
    /** What an unloaded position reads as. */
    public static final class_2680 UNLOADED = class_2246.field_10243.method_9564();

    /** Vertical bounds of the cube world. */
    public static final int MIN_Y = -(1 << 14);
    /**
     * The vertical range runs from -16384 to 16383. That is 32768 blocks, or 2048 cubes of 16.
     */
    public static final int MAX_Y = (1 << 14) - 1;

    protected final class_1937 level;

    /** The only thread the tables below may be touched from. */
    protected final Thread owner;

    /**
     * Keyed by CubeKey. Reads and writes go through the owner thread only, because cubeAtBlock
     * hides the table from every other thread.
     */
    protected final Long2ObjectOpenHashMap<Cube> cubes = new Long2ObjectOpenHashMap<>();

    /**
     * The height map: one 16x16 array of tops per cube column, keyed with
     * {@link CubeKey#column}. Stored rather than rebuilt, so a block change is
     * an update, not an invalidation.
     */
    protected final Long2ObjectOpenHashMap<int[]> tops = new Long2ObjectOpenHashMap<>();

    /** Block entities of ticking kinds, tickable for as long as their cube lives. */
    private final Map<class_2338, CubeTicker> tickers = new HashMap<>();

    /** Most base-cube lookups repeat the previous one. */
    private Cube last;

    /** What {@link #baselineTop} returns for a column whose top is not known. */
    protected static final int UNKNOWN_TOP = Integer.MIN_VALUE;

    protected CubeWorld(class_1937 level) {
        this.level = level;
        // The thread that constructs the world becomes the owner, so it must be built on the
        // thread that will serve block access.
        this.owner = Thread.currentThread();
    }

    public class_1937 level() {
        return level;
    }

    public int loadedCubes() {
        return cubes.size();
    }

    @Nullable
    public Cube cube(long key) {
        return cubes.get(key);
    }

    @Nullable
    public Cube cubeAtBlock(int x, int y, int z) {
        // The owner check runs before the cache is read, because last is a plain field shared with
        // the table.
        if (Thread.currentThread() != owner) {
            // The tables belong to the owner thread; any other thread sees
            // nothing loaded.
            return null;
        }

        Cube cached = last;
        // >> 4 floors for negative coordinates, so block -1 falls in cube -1, not cube 0. The
        // cache is set only on a hit, so a miss never evicts it.
        if (cached != null && cached.x == x >> 4 && cached.y == y >> 4 && cached.z == z >> 4) {
            return cached;
        }

        Cube cube = cubes.get(CubeKey.ofBlock(x, y, z));
        if (cube != null) {
            last = cube;
        }

        return cube;
    }

    public boolean isOwnerThread() {
        return Thread.currentThread() == owner;
    }

    public Iterable<Cube> cubes() {
        return cubes.values();
    }

    /**
     * Both ends are inclusive, so MIN_Y and MAX_Y are themselves in range.
     */
    public static boolean inRange(int y) {
        return y >= MIN_Y && y <= MAX_Y;
    }

    public class_2680 getBlockState(class_2338 pos) {
        Cube cube = cubeAtBlock(pos.method_10263(), pos.method_10264(), pos.method_10260());

        // Off the owner thread, every position reads as UNLOADED.
        return cube == null ? UNLOADED : cube.get(pos.method_10263(), pos.method_10264(), pos.method_10260());
    }

    public class_3610 getFluidState(class_2338 pos) {
        return getBlockState(pos).method_26227();
    }

    public boolean isLoaded(class_2338 pos) {
        return cubeAtBlock(pos.method_10263(), pos.method_10264(), pos.method_10260()) != null;
    }

    @Nullable
    public class_6880<class_1959> getNoiseBiome(int quartX, int quartY, int quartZ) {
        // Quart coordinates are blocks divided by 4, so shifting by 2 finds the cube. & 3 then
        // picks one of the 4x4x4 quarts inside it. For example, quartX 5 gives block 20, which is
        // cube 1, local quart 1.
        Cube cube = cubeAtBlock(quartX << 2, quartY << 2, quartZ << 2);

        return cube == null
            ? null
            : cube.section.method_38293(quartX & 3, quartY & 3, quartZ & 3);
    }

    // ---------- Column heights ----------

    /**
     * The rule-derived top of a column, or {@link #UNKNOWN_TOP} when it cannot
     * be answered yet.
     */
    protected abstract int baselineTop(int x, int z);

    /** baselineTop, with the unknown sentinel translated to a value below the world. */
    private int baseline(int x, int z) {
        int top = baselineTop(x, z);

        // MIN_Y - 1 (-16385) lies below every block, so an unknown column reads as fully open to
        // the sky.
        return top == UNKNOWN_TOP ? MIN_Y - 1 : top;
    }

    /** The recorded column, if one has been recorded. */
    @Nullable
    public int[] columnTops(int cubeX, int cubeZ) {
        return tops.get(CubeKey.column(cubeX, cubeZ));
    }

    /**
     * The recorded column, or a fresh one filled from {@link #baselineTop}.
     * A fresh column with any unknown entry is NOT recorded — caching a
     * placeholder as truth would freeze a possibly-wrong height.
     */
    protected int[] topsFor(int cubeX, int cubeZ) {
        final long key = CubeKey.column(cubeX, cubeZ);
        final int[] column = tops.get(key);
        if (column == null) {
            // Entries are indexed as (z << 4) | x in local coordinates, the same layout that
            // skyTop and setTop use.
            final int[] fresh = new int[16 * 16];
            final int x0 = cubeX << 4, z0 = cubeZ << 4;
            boolean complete = true;
            for (int at = 0; at < fresh.length; at++) {
                int top = baselineTop(x0 + (at & 15), z0 + (at >> 4));
                if (top == UNKNOWN_TOP) {
                    complete = false;
                    top = MIN_Y - 1;
                }
                fresh[at] = top;
            }
            // A complete column is stored and later edited in place. An incomplete one is returned
            // only, so the next call asks the baseline again.
            if (complete) tops.put(key, fresh);
            return fresh;
        }

        return column;
    }

    /**
     * The highest block that darkens the sky in the current column; everything
     * above it sees the sun.
     */
    public int skyTop(int x, int z) {
        final int[] top = tops.get(CubeKey.column(x >> 4, z >> 4));

        // A column that has not been recorded falls back to the baseline, and this lookup never
        // records it. For x = -1, z = 2 the index is (2 << 4) | 15 = 47.
        return top == null ? baseline(x, z) : top[((z & 15) << 4) | (x & 15)];
    }

    /**
     * The first block at or below the sky top that the heightmap type counts,
     * searching at most 256 blocks; the sky top when none is found.
     */
    public int heightTop(class_2902.class_2903 type, int x, int z) {
        int top = skyTop(x, z);
        final Predicate<class_2680> counts = type.method_16402();
        final int floor = top - 256;
        // This checks 256 positions, from top down to top - 255.
        for (int y = top; y > floor; y--) {
            Cube cube = cubeAtBlock(x, y, z);
            // Reaching an unloaded cube returns the sky top, not the last loaded y.
            if (cube == null) return top;

            if (counts.test(cube.get(x, y, z))) return y;
        }
        return top;
    }

    // ---------- Column top maintenance ----------

    /** A block darkens the sky unless it is air or lets skylight through. */
    public boolean blocksSky(class_2680 state, class_2338 pos) {
        // Air never blocks the sky. Any other state blocks it unless the level's light check lets
        // it through.
        return !state.method_26215() && !state.method_26167(level, pos);
    }

    /** Fires only when a column's recorded top actually moves. */
    protected void topChanged(int x, int z, int oldTop, int newTop) {
    }

    protected void setTop(int x, int z, int y) {
        // Calling topsFor may record the column as a side effect, so a set can succeed even where
        // no column had been recorded before.
        final int[] top = topsFor(x >> 4, z >> 4);
        final int at = ((z & 15) << 4) | (x & 15);
        final int old = top[at];
        // topChanged fires only on a real change. Setting the same top twice is silent.
        if (old != y) {
            top[at] = y;

            topChanged(x, z, old, y);
        }
    }

    /**
     * Scans down from y for the first sky-darkening block, stopping at an
     * unloaded cube or after 512 blocks.
     */
    protected int scanDown(int x, int y, int z) {
        final class_2338.class_2339 scratch = new class_2338.class_2339();
        final int floor = y - 512;
        while (y > floor) {
            Cube cube = cubeAtBlock(x, y, z);
            // On an unloaded cube, this returns that cube's y as the top without checking its
            // state.
            if (cube == null) return y;

            class_2680 state = cube.get(x, y, z);
            if (blocksSky(state, scratch.method_10103(x, y, z))) return y;
            y--;
        }
        // If nothing blocks within the range, this returns start - 512, a y that was never
        // checked. For example, a start of 100 gives -412.
        return y;
    }

    /** Re-establishes the column tops that run through a cube after its contents changed. */
    protected void refreshTops(Cube cube) {
        final int[] top = topsFor(cube.x, cube.z);
        final int x0 = cube.x << 4, y0 = cube.y << 4, z0 = cube.z << 4;
        final class_2338.class_2339 scratch = new class_2338.class_2339();
        // An empty cube skips the walk, so walked stays UNKNOWN_TOP.
        final boolean empty = cube.isEmpty();
        for (int at = 0; at < 16 * 16; at++) {
            final int x = x0 + (at & 15);
            final int z = z0 + (at >> 4);
            final int recorded = top[at];

            int walked = UNKNOWN_TOP;
            if (!empty)
                for (int y = y0 + 15; y >= y0; y--)
                    if (blocksSky(cube.get(x, y, z), scratch.method_10103(x, y, z))) {
                        walked = y;
                        break;
                    }

            // walked can exceed recorded only when a block was found, because UNKNOWN_TOP is below
            // every recorded value. A top that lies above this cube is never lowered here.
            if (walked > recorded) setTop(x, z, walked); // exposed above the top
            else if (recorded >= y0 && recorded <= y0 + 15)
                // The top was inside this cube: take its new highest block, or
                // scan below the cube when it has none.
                setTop(x, z, walked != UNKNOWN_TOP ? walked : scanDown(x, y0 - 1, z));
        }
    }

    /** Adjusts the recorded top for a single block change, rescanning only when it had to. */
    protected void updateTop(class_2338 pos, class_2680 state) {
        final int x = pos.method_10263(), y = pos.method_10264(), z = pos.method_10260();
        final int top = skyTop(x, z);
        // A state that blocks the sky below the top changes nothing. A state that lets the sky
        // through changes something only when it removes the exact top block.
        final boolean opaque = blocksSky(state, pos);
        if (opaque && y > top) setTop(x, z, y);
        else if (!opaque && y == top) setTop(x, z, scanDown(x, y - 1, z));
    }

    // ---------- Light ----------

    /**
     * Sampling is approximate but cheap: above the column top the position
     * sees full sky, below it none. Block light always reads as zero.
     */
    public int getBrightness(class_1944 block, class_2338 pos) {
        // Only the first light kind varies. Every other kind reads 0, whatever the position.
        return block == class_1944.field_9284
            ? (pos.method_10264() > skyTop(pos.method_10263(), pos.method_10260()) ? 15 : 0)
            : 0;
    }

    public int getRawBrightness(class_2338 pos, int ambientDarken) {
        // The second term is always 0, so the result is sky minus darkening, floored at 0. For
        // example, 15 - 11 = 4 above the top, and 0 below it.
        return Math.max(getBrightness(class_1944.field_9284, pos) - ambientDarken, getBrightness(class_1944.field_9282, pos));
    }

    // ---------- Block changes ----------

    @Nullable
    public class_2680 setBlockState(class_2338 pos, class_2680 state, boolean isMoving) {
        return setBlockState(pos, state, isMoving, true);
    }

    @Nullable
    public class_2680 setBlockState(class_2338 pos, class_2680 state, boolean isMoving, boolean doBlockUpdates) {
        Cube cube = cubeAtBlock(pos.method_10263(), pos.method_10264(), pos.method_10260());
        if (cube == null) {
            return null; // write into an unloaded cube: an ignored write, not an exception
        }

        int lx = pos.method_10263() & 15, ly = pos.method_10264() & 15, lz = pos.method_10260() & 15;
        // The state is stored first. Everything after this line sees the new block.
        class_2680 oldState = cube.section.method_16675(lx, ly, lz, state);
        // This compares identity, so a different but equal state object still counts as a change.
        if (oldState == state) {
            return null; // replace-equal writes stay no-ops
        }
        final class_2248 newBlock = state.method_26204();

        cube.markModified();
        cube.reshaped = true;

        // The height is updated before any hook runs, so the hooks read the new sky top.
        updateTop(pos, state);

        onStateStored(cube, pos, oldState, state);

        final boolean changedEntity = oldState.method_31709();
        // When field_9236 is false, the old state's hook runs. Otherwise, only a block entity is
        // dropped, and only when the block kind changed.
        if (!this.level.field_9236) {
            oldState.method_26197(this.level, pos, state, isMoving);
        } else if (!oldState.method_27852(newBlock) && changedEntity) {
            this.removeBlockEntity(pos);
        }

        // The removal hooks may have replaced the block; stop if ours is gone.
        if (!cube.section.method_12254(lx, ly, lz).method_27852(newBlock)) {
            return null;
        }

        // Placement hooks are skipped while the platform is capturing snapshots, even when updates
        // were requested.
        if (doBlockUpdates && !this.level.field_9236 && !Platform.INSTANCE.capturingSnapshots(level)) {
            state.method_26182(this.level, pos, oldState, isMoving);
        }

        if (state.method_31709()) {
            class_2586 blockEntity = getBlockEntity(pos, false);
            // An existing entity that is not valid for the new state is replaced rather than
            // reused.
            if (blockEntity != null && !blockEntity.method_61176(state)) {
                removeBlockEntity(pos);
                blockEntity = null;
            }

            if (blockEntity == null) {
                blockEntity = ((class_2343) newBlock).method_10123(pos, state);
                if (blockEntity != null) {
                    this.addAndRegisterBlockEntity(blockEntity);
                }
            } else {
                blockEntity.method_31664(state);
                updateTicker(blockEntity);
            }
        }

        // The returned value is non-null only when the write took effect and survived the removal
        // hooks.
        return oldState;
    }

    /** Hook after a new state is stored, before the removal and placement hooks run. No-op. */
    protected void onStateStored(Cube cube, class_2338 pos, class_2680 oldState, class_2680 newState) {
    }

    /**
     * The tail of every block write: notifications, neighbour updates and
     * shape updates. The re-resolution first is deliberate: if anything moved
     * the state on since this write, the write that has since won owns every
     * notification, and this one stays silent.
     */
    public void markAndNotify(class_2338 pos, class_2680 oldState, class_2680 newState, int flags, int recursionLeft) {
        class_2680 now = getBlockState(pos);
        // Identity comparison: if any other state was written here since, this call does nothing.
        if (now != newState) {
            return;
        }
        if (oldState != now) {
            this.level.method_16109(pos, oldState, now);
        }

        if ((flags & 2) != 0 && (!this.level.field_9236 || (flags & 4) == 0)) {
            this.level.method_8413(pos, oldState, newState, flags);
        }

        if ((flags & 1) != 0) {
            this.level.method_8408(pos, oldState.method_26204());
            if (!this.level.field_9236 && newState.method_26221()) {
                this.level.method_8455(pos, newState.method_26204());
            }
        }

        // Bit 16 suppresses shape updates. recursionLeft drops by one each level, so the chain
        // stops at 0.
        if ((flags & 16) == 0 && recursionLeft > 0) {
            // -34 is ~33, so bits 1 and 32 are cleared before the shape updates are passed on. For
            // example, flags 3 becomes 2.
            int i = flags & -34;
            oldState.method_26198(this.level, pos, i, recursionLeft - 1);
            newState.method_26183(this.level, pos, i, recursionLeft - 1);
            newState.method_26198(this.level, pos, i, recursionLeft - 1);
        }

        this.level.method_19282(pos, oldState, now);
        Platform.INSTANCE.onBlockStateChange(newState, this.level, pos, oldState);
    }

    // ---------- Wholesale rewrites ----------

    /**
     * Every column through the cube is re-derived from the rewritten data —
     * columns that thinned in the middle get their tops lowered too, which
     * per-block maintenance would miss.
     */
    public void rewritten(Cube cube) {
        cube.markModified();
        cube.reshaped = true;

        // Tops are refreshed before onRewritten, so the hook sees the settled heights.
        refreshTops(cube);
        onRewritten(cube);
    }

    /** Fires after {@link #rewritten}'s re-derivations have settled. */
    protected void onRewritten(Cube cube) {
    }

    /** Reports a changed block to the implementation. */
    public abstract void blockChanged(class_2338 pos);

    // ---------- Block entities ----------

    @Nullable
    public class_2586 getBlockEntity(class_2338 pos, boolean create) {
        Cube cube = cubeAtBlock(pos.method_10263(), pos.method_10264(), pos.method_10260());
        if (cube == null) {
            return null;
        }

        class_2586 blockEntity = cube.blockEntities.get(pos);
        // A stored entity that reports itself removed is dropped here, even when create is false.
        if (blockEntity != null && blockEntity.method_11015()) {
            cube.blockEntities.remove(pos);
            blockEntity = null;
        }

        if (blockEntity == null && create) {
            class_2680 state = cube.get(pos.method_10263(), pos.method_10264(), pos.method_10260());
            // The entity is created only when the stored state asks for one. Otherwise, null is
            // returned.
            if (state.method_31709()) {
                blockEntity = ((class_2343) state.method_26204()).method_10123(pos.method_10062(), state);
                if (blockEntity != null) {
                    addAndRegisterBlockEntity(blockEntity);
                }
            }
        }

        return blockEntity;
    }

    public void addAndRegisterBlockEntity(class_2586 blockEntity) {
        // A rejected entity is neither ticked nor announced to the platform.
        if (!setBlockEntity(blockEntity)) {
            return;
        }

        updateTicker(blockEntity);

        Platform.INSTANCE.addFreshBlockEntities(this.level, List.of(blockEntity));
    }

    /**
     * Attaches a block entity to its cube; returns false when no cube is loaded
     * there or the block cannot hold this entity.
     */
    public boolean setBlockEntity(class_2586 blockEntity) {
        class_2338 pos = blockEntity.method_11016();
        Cube cube = cubeAtBlock(pos.method_10263(), pos.method_10264(), pos.method_10260());
        if (cube == null) return false;

        class_2680 state = cube.get(pos.method_10263(), pos.method_10264(), pos.method_10260());
        if (state.method_31709()) {
            // The entity takes on the stored state only if its type accepts that state. If not,
            // the cube is left untouched.
            if (state != blockEntity.method_11010()) {
                if (!blockEntity.method_11017().method_20526(state)) {
                    return false;
                }
                blockEntity.method_31664(state);
            }

            blockEntity.method_31662(this.level);
            blockEntity.method_10996();
            class_2586 prior = cube.blockEntities.put(pos.method_10062(), blockEntity);
            // A different entity already at this position is displaced, and it gets the same
            // removal calls as removeBlockEntity gives.
            if (prior != null && prior != blockEntity) {
                prior.method_11012();
                Platform.INSTANCE.removedBlockEntity(prior);
            }
            cube.markModified();
            return true;
        }

        return false;
    }

    public void removeBlockEntity(class_2338 pos) {
        Cube cube = cubeAtBlock(pos.method_10263(), pos.method_10264(), pos.method_10260());
        if (cube != null) {
            class_2586 removed = cube.blockEntities.remove(pos);
            if (removed != null) {
                removed.method_11012();
                Platform.INSTANCE.removedBlockEntity(removed);
                cube.markModified();
            }
        }

        // The ticker is retired even when the cube is not loaded, so a ticker can never outlive
        // its removal.
        CubeTicker ticker = tickers.remove(pos);
        if (ticker != null) {
            ticker.retired = true;
        }
    }

    /** Flags a cube for saving after in-place block entity changes. */
    public void blockEntityChanged(class_2338 pos) {
        Cube cube = cubeAtBlock(pos.method_10263(), pos.method_10264(), pos.method_10260());
        if (cube != null) {
            cube.markModified();
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected <T extends class_2586> void updateTicker(T blockEntity) {
        class_2680 state = blockEntity.method_11010();
        class_5558<T> ticker = state.method_31708(this.level, (class_2591<T>) blockEntity.method_11017());
        class_2338 pos = blockEntity.method_11016();

        // Any previous ticker at this position is retired first, even when the new state has no
        // ticker. An entity that stops ticking therefore loses its old one.
        CubeTicker existing = tickers.remove(pos);
        if (existing != null) {
            existing.retired = true;
        }

        if (ticker == null) {
            return;
        }

        CubeTicker cubeTicker = new CubeTicker(blockEntity, (class_5558) ticker);
        tickers.put(pos.method_10062(), cubeTicker);
        // The level holds the ticker until method_31704 reports it retired or its entity removed.
        this.level.method_31594(cubeTicker);
    }

    /**
     * Drops a cube from the table and tells each of its block entities it is
     * gone; their tickers are retired and culled by {@link CubeTicker#method_31704}.
     */
    protected void forget(Cube cube) {
        // Clearing last is needed because the cache could otherwise return a cube that is no
        // longer in the table. Recorded column tops are kept.
        cubes.remove(cube.key);
        last = null;
        // This iterates a copy, so the callbacks can change the cube's map without breaking the
        // loop.
        for (class_2586 entity : new ArrayList<>(cube.blockEntities.values())) {
            CubeTicker ticker = tickers.remove(entity.method_11016());
            if (ticker != null) {
                ticker.retired = true;
            }
            Platform.INSTANCE.onChunkUnloaded(entity);
            entity.method_11012();
        }
    }

    /** Registers a cube and brings its block entities to life. */
    protected void adopt(Cube cube) {
        Cube existing = cubes.get(cube.key);
        // A different cube under the same key is forgotten first, so its tickers retire and its
        // entities are unloaded.
        if (existing != null && existing != cube) {
            forget(existing);
        }
        cubes.put(cube.key, cube);
        last = null; // a key can now denote different data

        List<class_2586> fresh = new ArrayList<>(cube.blockEntities.values());
        // Each entity gets the level and its ticker. The platform is then told about all of them
        // in a single call.
        for (class_2586 blockEntity : fresh) {
            blockEntity.method_31662(this.level);
            blockEntity.method_10996();
            updateTicker(blockEntity);
        }
        if (!fresh.isEmpty()) {
            Platform.INSTANCE.addFreshBlockEntities(this.level, fresh);
        }
    }

    final class CubeTicker implements class_5562 {
        private final class_2586 blockEntity;
        private final class_5558<class_2586> ticker;
        boolean retired;

        CubeTicker(class_2586 blockEntity, class_5558<class_2586> ticker) {
            this.blockEntity = blockEntity;
            this.ticker = ticker;
        }

        @Override
        public void method_31703() {
            // A retired ticker stays silent even if the level has not yet culled it.
            if (retired || this.blockEntity.method_11015() || !this.blockEntity.method_11002()) {
                return;
            }

            class_2338 pos = this.blockEntity.method_11016();

            // On a server, skip positions that are not ticking.
            if (CubeWorld.this.level instanceof class_3218 server
                && !server.method_41411(pos)) {
                return;
            }

            class_2680 state = CubeWorld.this.getBlockState(pos);
            // The entity ticks only while the block now at its position is still one its type
            // accepts.
            if (this.blockEntity.method_11017().method_20526(state)) {
                this.ticker.tick(CubeWorld.this.level, pos, state, this.blockEntity);
            }
        }

        @Override
        public boolean method_31704() {
            // Either condition lets the level drop this ticker.
            return retired || this.blockEntity.method_11015();
        }

        @Override
        public class_2338 method_31705() {
            return this.blockEntity.method_11016();
        }

        @Override
        public String method_31706() {
            return String.valueOf(class_2591.method_11033(this.blockEntity.method_11017()));
        }
    }
}
