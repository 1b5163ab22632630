/*
 * Provides a generation-time level whose reads fall through a delta map to a Terrain callback and
 * whose writes land only in that delta, so placers can run against it while the server level stays
 * unchanged. Callers pass local positions; real() lifts them by shift, and key() packs them
 * relative to the anchor, so the same long keys index blocks, blockEntities and postProcess. Block
 * entities follow the delta state on each write and are created lazily on read. postProcessAll()
 * rewrites marked delta entries in place, and blockEntityTags() then reports only entries whose
 * current delta state still has a block entity. Registry, server and world-border queries go to
 * the wrapped level; entity queries, particles, sounds and events are stubbed.
 */
package io.lordalix.minecraft.cubic.gen;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.class_1266;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1922;
import net.minecraft.class_1923;
import net.minecraft.class_1959;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2343;
import net.minecraft.class_2350;
import net.minecraft.class_2378;
import net.minecraft.class_238;
import net.minecraft.class_2394;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2784;
import net.minecraft.class_2791;
import net.minecraft.class_2802;
import net.minecraft.class_2806;
import net.minecraft.class_2823;
import net.minecraft.class_2839;
import net.minecraft.class_2843;
import net.minecraft.class_2874;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3568;
import net.minecraft.class_3610;
import net.minecraft.class_3611;
import net.minecraft.class_4543;
import net.minecraft.class_5217;
import net.minecraft.class_5281;
import net.minecraft.class_5455;
import net.minecraft.class_5539;
import net.minecraft.class_5575;
import net.minecraft.class_5712;
import net.minecraft.class_5819;
import net.minecraft.class_6754;
import net.minecraft.class_6756;
import net.minecraft.class_6880;
import net.minecraft.class_7699;
import net.minecraft.class_7924;
import net.minecraft.class_8527;
import net.minecraft.server.MinecraftServer;

/**
 * A world-generation level that records every block write in an in-memory delta laid over a read-only terrain.
 * Positions passed in are shifted up by {@code shift} to real world coordinates; the delta is keyed relative to an
 * anchor position. Entities placed into it are captured as NBT, and positions marked for post-processing are
 * settled afterwards by {@link #postProcessAll()}.
 */
final class StructureLevel implements class_5281 {
    /**
     * Callback for the base terrain, always queried at real coordinates: block() by realState and
     * method_8320, ground() and water() by method_8624 as column heights, biome() with Y already
     * lifted by shift.
     */
    interface Terrain {
        class_2680 block(int x, int y, int z);

        int ground(int x, int z);

        int water(int x, int z);

        class_6880<class_1959> biome(int x, int y, int z);
    }

    private final class_3218 level;
    private final Terrain terrain;
    /**
     * Amount added to every local Y before it touches the delta or the terrain; zero makes real()
     * return its argument unchanged.
     */
    final int shift;
    final int minY;
    final int height;
    final int seaLevel;
    private final long seed;
    private final class_5819 random;
    private final class_4543 biomes;
    private final class_2839 scratch;
    private final class_3568 light;

    /** placed blocks at real coordinates, keyed by {@link #key} */
    final Long2ObjectOpenHashMap<class_2680> blocks = new Long2ObjectOpenHashMap<>();
    /** block entities of placed blocks, keyed by {@link #key} */
    private final Long2ObjectOpenHashMap<class_2586> blockEntities = new Long2ObjectOpenHashMap<>();
    /** NBT of placed entities, moved to real coordinates before saving */
    final List<class_2487> entities = new ArrayList<>();
    /** delta keys of positions that need neighbour-dependent settlement afterwards */
    final LongOpenHashSet postProcess = new LongOpenHashSet();
    /** anchor position the delta keys are relative to */
    private final int anchorX, anchorY, anchorZ;
    /** lowest real Y that may be written */
    private final int lowest;

    /**
     * Only the anchor's coordinates are kept, so later changes to the passed position object
     * cannot move the delta origin.
     */
    StructureLevel(class_3218 level, Terrain terrain, int shift, int minY, int height, int seaLevel, class_2338 anchor, int lowest, long seed, class_5819 random) {
        this.level = level;
        this.anchorX = anchor.method_10263();
        this.anchorY = anchor.method_10264();
        this.anchorZ = anchor.method_10260();
        this.lowest = lowest;

        this.terrain = terrain;
        this.shift = shift;
        this.minY = minY;
        this.height = height;
        this.seaLevel = seaLevel;
        this.seed = seed;
        this.random = random;
        // The biome accessor is built over this level itself, so its lookups end in method_22387
        // and thus in the Terrain, not the server's chunks.
        this.biomes = new class_4543(this, class_4543.method_27984(seed));

        // empty scratch chunk for callers that ask for a chunk; its post-processing marks are recorded at real positions
        class_2378<class_1959> biomeRegistry = level.method_30349().method_30530(class_7924.field_41236);
        // Every chunk request with create set gets this one shared chunk, whatever its
        // coordinates.
        this.scratch = new class_2839(class_1923.field_35107, class_2843.field_12950, class_5539.method_39034(0, 16), biomeRegistry, null) {
            @Override
            public void method_12039(class_2338 pos) {
                // Marks arrive at local positions, so real() lifts them before keying;
                // postProcessAll later undoes the lift with method_10087(shift).
                postProcess.add(key(real(pos)));
            }
        };

        // light engine without chunk sources that reads its blocks from this level
        this.light = new class_3568(new class_2823() {
            @Override
            @Nullable
            public class_8527 method_12246(int sectionX, int sectionZ) {
                // No section data is ever offered, so the light engine has only this level's block
                // reads to work from.
                return null;
            }

            @Override
            public class_1922 method_16399() {
                return StructureLevel.this;
            }
        }, false, false);
    }

    /** packs a world position, relative to the anchor, into a delta key */
    long key(int x, int y, int z) {
        // Y offset fills the upper 32 bits, X and Z offsets 16 bits each; the masks keep negative
        // X and Z from spilling into the fields above. Example with anchor (100, 64, 200) and
        // position (98, 70, 203): 6 << 32, then -2 becomes 0xFFFE << 16, then 3, giving
        // 0x00000006_FFFE0003. X and Z must stay within -32768..32767 of the anchor, or two
        // positions share one key.
        return ((long) (y - anchorY) << 32)
               | ((long) (x - anchorX & 0xFFFF) << 16)
               | (z - anchorZ & 0xFFFF);
    }

    long key(class_2338 pos) {
        return key(pos.method_10263(), pos.method_10264(), pos.method_10260());
    }

    /** inverse of {@link #key}: the world position of a delta key */
    class_2338 at(long key) {
        // Casting each 16-bit field to short restores its sign before the anchor is added back.
        // Tracing the example key: bits 16-31 are 0xFFFE, which becomes -2 and then 98; the top
        // word 6 gives 70; the low field 3 gives 203.
        return new class_2338((short) (int) (key >>> 16) + anchorX, (int) (key >> 32) + anchorY, (short) (int) key + anchorZ);
    }

    /** local → real world position (shifted up by {@code shift}) */
    class_2338 real(class_2338 pos) {
        // Callers holding a real position must not pass it here again, or it would be lifted
        // twice.
        return shift == 0 ? pos : pos.method_10086(shift);
    }

    /** NBT of every block entity whose placed block still has one */
    List<class_2487> blockEntityTags() {
        List<class_2487> tags = new ArrayList<>();
        // A block entity can outlive its block when postProcessAll overwrites the delta, so each
        // one is checked against the block now stored at its key.
        for (var e : blockEntities.long2ObjectEntrySet()) {
            class_2586 be = e.getValue();
            class_2680 state = blocks.get(e.getLongKey());
            if (state != null && state.method_31709()) {
                tags.add(be.method_38242(level.method_30349()));
            }
        }
        return tags;
    }

    /** real-terrain state at world coordinates: delta first, base terrain beneath */
    class_2680 realState(int x, int y, int z) {
        // Unlike method_8320, no shift is applied: the coordinates must already be real.
        class_2680 written = blocks.get(key(x, y, z));
        return written != null ? written : terrain.block(x, y, z);
    }

    /** places a state in the real-terrain delta */
    void putReal(int x, int y, int z, class_2680 state) {
        // Goes straight into the delta, with none of the lowest-Y check or block-entity
        // bookkeeping done by method_30092.
        blocks.put(key(x, y, z), state);
    }

    /** settles every position a placer registered for neighbour-dependent updates */
    void postProcessAll() {
        // Iterates a snapshot, so keys added to postProcess while settling are not visited in this
        // pass.
        for (long k : postProcess.toLongArray()) {
            // Keys are real positions, but method_8320 and the settlement call expect local ones,
            // so the shift is taken off first.
            class_2338 pos = at(k).method_10087(this.shift);
            class_2680 state = method_8320(pos);
            class_2680 settled = class_2248.method_9510(state, this, pos);
            // Only a changed state is stored, so a settled position whose state did not change,
            // and was still terrain, is not copied into the delta.
            if (settled != state) {
                blocks.put(k, settled);
            }
        }
    }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        // The parameter is reassigned to the real position, so the key and the terrain lookup
        // below both use real coordinates.
        pos = real(pos);
        class_2680 written = blocks.get(key(pos));
        if (written != null) {
            return written;
        }
        return terrain.block(pos.method_10263(), pos.method_10264(), pos.method_10260());
    }

    @Override
    public class_3610 method_8316(class_2338 pos) {
        return method_8320(pos).method_26227();
    }

    @Override
    public boolean method_30092(class_2338 pos, class_2680 state, int flags, int maxUpdate) {
        pos = real(pos);
        // Writes below lowest are refused with false and leave both the delta and the block
        // entities untouched; flags and maxUpdate are not consulted anywhere.
        if (pos.method_10264() < lowest) {
            return false;
        }
        long key = key(pos);
        class_2680 old = blocks.get(key);
        // A position not yet written takes its previous state from the terrain, so replacing a
        // terrain block also goes through the block-entity check below.
        if (old == null) {
            old = terrain.block(pos.method_10263(), pos.method_10264(), pos.method_10260());
        }

        blocks.put(key, state);

        // A stored block entity is dropped only when the block type changes; switching between
        // states of the same block keeps it for the reuse check below.
        if (old.method_31709() && !state.method_27852(old.method_26204())) {
            blockEntities.remove(key);
        }
        if (state.method_31709()) {
            class_2586 existing = blockEntities.get(key);
            // An existing block entity that accepts the new state is kept and updated, which
            // preserves whatever data it already holds.
            if (existing != null && existing.method_61176(state)) {
                existing.method_31664(state);
            } else {
                // Created at the real, immutable position; a block that yields no block entity
                // also clears any stale one at this key.
                class_2586 created = ((class_2343) state.method_26204()).method_10123(pos.method_10062(), state);
                if (created != null) {
                    blockEntities.put(key, created);
                } else {
                    blockEntities.remove(key);
                }
            }
        }
        return true;
    }

    @Override
    public boolean method_8650(class_2338 pos, boolean drop) {
        // The drop flag is ignored; the position is always set to air with flags 3.
        return method_8652(pos, class_2246.field_10124.method_9564(), 3);
    }

    @Override
    public boolean method_30093(class_2338 pos, boolean drop, @Nullable class_1297 breaker, int maxUpdate) {
        // Returns false without writing when the position already reads as air, so breaking empty
        // space reports no change.
        return !method_8320(pos).method_26215() && method_30092(pos, class_2246.field_10124.method_9564(), 3, maxUpdate);
    }

    @Override
    public boolean method_16358(class_2338 pos, Predicate<class_2680> condition) {
        return condition.test(method_8320(pos));
    }

    @Override
    public boolean method_35237(class_2338 pos, Predicate<class_3610> condition) {
        return condition.test(method_8316(pos));
    }

    @Override
    @Nullable
    public class_2586 method_8321(class_2338 pos) {
        pos = real(pos);
        long key = key(pos);
        // Terrain blocks never get a block entity here: one is made only for states written into
        // the delta, and it is cached for later calls.
        class_2586 entity = blockEntities.get(key);
        if (entity != null) {
            return entity;
        }
        class_2680 state = blocks.get(key);
        if (state == null || !state.method_31709()) {
            return null;
        }
        entity = ((class_2343) state.method_26204()).method_10123(pos.method_10062(), state);
        if (entity != null) {
            blockEntities.put(key, entity);
        }
        return entity;
    }

    @Override
    public int method_8624(class_2902.class_2903 type, int x, int z) {
        int ground = terrain.ground(x, z);
        int water = terrain.water(x, z);
        // The two listed heightmap types see only the ground height; every other type also counts
        // the water surface.
        int y = switch (type) {
            case field_13200, field_13195 -> ground;
            default -> Math.max(ground, water);
        };
        // Adds one for the first position above the column, then removes the shift to give a local
        // Y. Example: ground 62, water 63, shift 64 gives 0 for the default types and -1 for the
        // ground-only ones.
        return y + 1 - shift;
    }

    @Override
    public class_2791 method_8402(int chunkX, int chunkZ, class_2806 status, boolean create) {
        // The chunk coordinates and status are ignored; any writes made through the returned chunk
        // are not read by this level's lookups.
        return create ? scratch : null;
    }

    @Override
    public boolean method_8393(int chunkX, int chunkZ) {
        // Every chunk is reported present, so callers that check before reading go on to the delta
        // and terrain lookups.
        return true;
    }

    @Override
    public class_4543 method_22385() {
        return biomes;
    }

    @Override
    public class_6880<class_1959> method_22387(int quartX, int quartY, int quartZ) {
        // Quart coordinates are multiplied by four into block coordinates, and only Y is lifted by
        // shift, matching how real() treats block positions.
        return terrain.biome(quartX << 2, (quartY << 2) + shift, quartZ << 2);
    }

    @Override
    public class_6880<class_1959> method_16359(int quartX, int quartY, int quartZ) {
        return method_22387(quartX, quartY, quartZ);
    }

    @Override
    public float method_24852(class_2350 direction, boolean shaded) {
        // Returns 1.0 for every direction and shading flag.
        return 1.0f;
    }

    @Override
    public class_3568 method_22336() {
        return light;
    }

    @Override
    public int method_8594() {
        // Returns 0 for every call.
        return 0;
    }

    @Override
    public int method_31607() {
        return minY;
    }

    @Override
    public int method_31605() {
        return height;
    }

    @Override
    public int method_8615() {
        return seaLevel;
    }

    @Override
    public class_3218 method_8410() {
        return level;
    }

    @Override
    public long method_8412() {
        return seed;
    }

    @Override
    public class_5819 method_8409() {
        return random;
    }

    @Override
    public class_5455 method_30349() {
        return level.method_30349();
    }

    @Override
    public class_7699 method_45162() {
        return level.method_45162();
    }

    // entity queries see nothing; placed entities are only captured as NBT

    @Override
    public List<class_1297> method_8333(@Nullable class_1297 except, class_238 box, @Nullable Predicate<? super class_1297> predicate) {
        // Entities placed here exist only as NBT in the entities list, so queries cannot find them
        // and return no matches.
        return Collections.emptyList();
    }

    @Override
    public List<? extends class_1657> method_18456() {
        return Collections.emptyList();
    }

    @Override
    public <T extends class_1297> List<T> method_18023(class_5575<class_1297, T> filter, class_238 box, Predicate<? super T> predicate) {
        return Collections.emptyList();
    }

    @Override
    @Nullable
    public class_1657 method_8604(double x, double y, double z, double maxDistance, @Nullable Predicate<class_1297> predicate) {
        return null;
    }

    @Override
    public boolean method_8649(class_1297 entity) {
        // The entity object itself is moved, so after this call its Y is real, not local.
        if (shift != 0) {
            entity.method_5814(entity.method_23317(), entity.method_23318() + shift, entity.method_23321());
        }
        class_2487 tag = new class_2487();
        // Only an entity whose save call returns true is recorded, yet the method reports success
        // either way.
        if (entity.method_5786(tag)) {
            entities.add(tag);
        }
        return true;
    }

    @Override
    public class_5217 method_8401() {
        return level.method_8401();
    }

    @Override
    public class_1266 method_8404(class_2338 pos) {
        // The position is ignored; every position gets a value built from the wrapped level's
        // state, with 0 as the third argument.
        return new class_1266(level.method_8407(), level.method_8532(), 0, level.method_30272());
    }

    @Override
    public void method_8406(class_2394 particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    @Override
    public void method_8396(@Nullable class_1657 except, class_2338 pos, class_3414 sound, class_3419 source, float volume, float pitch) {
    }

    @Override
    public void method_8444(@Nullable class_1657 except, int type, class_2338 pos, int data) {
    }

    @Override
    public void method_32888(class_6880<class_5712> event, class_243 pos, class_5712.class_7397 emitter) {
    }

    @Override
    public MinecraftServer method_8503() {
        return level.method_8503();
    }

    @Override
    public class_2802 method_8398() {
        return level.method_14178();
    }

    @Override
    public class_2784 method_8621() {
        return level.method_8621();
    }

    @Override
    public class_2874 method_8597() {
        return level.method_8597();
    }

    @Override
    public boolean method_8608() {
        // Returns false for every call.
        return false;
    }

    @Override
    public long method_39224() {
        // Returns 0 for every call.
        return 0;
    }

    @Override
    public class_6756<class_2248> method_8397() {
        // Block and fluid tick requests both go to the scheduler from class_6754.method_39362
        // rather than to the wrapped level.
        return class_6754.method_39362();
    }

    @Override
    public class_6756<class_3611> method_8405() {
        return class_6754.method_39362();
    }
}
