// Stand-in for Minecraft's world (intermediary class_1937): a dimension key and type, blocks kept in a map (air elsewhere),
// block entity tickers, entities and dropped items; neighbour updates and listeners are vanilla logic and do nothing.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;

public abstract class class_1937 implements class_1936 {
    public static final class_5321<class_1937> field_25179 = class_5321.method_29179(class_7924.field_41223,
            class_2960.method_60656("overworld"));
    public static final class_5321<class_1937> field_25180 = class_5321.method_29179(class_7924.field_41223,
            class_2960.method_60656("the_nether"));
    public static final class_5321<class_1937> field_25181 = class_5321.method_29179(class_7924.field_41223,
            class_2960.method_60656("the_end"));

    public final boolean field_9236;
    public final class_5819 field_9229 = class_5819.method_43047();
    private final class_5321<class_1937> key;
    private final class_2874 dimension;
    private final Map<Long, class_2680> blocks = new ConcurrentHashMap<>();
    private final Map<Long, class_2586> blockEntities = new ConcurrentHashMap<>();
    protected final List<class_5562> tickers = new CopyOnWriteArrayList<>();
    protected final List<class_1297> entities = new CopyOnWriteArrayList<>();
    /** Stacks dropped in this world. */
    public final List<class_1799> dropped = new CopyOnWriteArrayList<>();
    private final class_2784 border = new class_2784();
    private final class_8109 damageSources = new class_8109();
    private float oRainLevel;
    private float rainLevel;
    private float oThunderLevel;
    private float thunderLevel;

    protected class_1937(class_5321<class_1937> key, class_2874 dimension, boolean client) {
        this(null, key, null, class_6880.method_40223(dimension), null, client, false, 0L, 1000000);
    }

    /**
     * Keeps only the key, the dimension type and the client flag. Level data, registries,
     * profiler, debug flag, biome zoom seed and update limit are dropped, where vanilla keeps
     * them.
     */
    protected class_1937(class_5269 levelData, class_5321<class_1937> key, class_5455 registries,
            class_6880<class_2874> dimensionType, Supplier<?> profiler, boolean client, boolean debug, long biomeZoomSeed,
            int maxChainedNeighborUpdates) {
        this.key = key;
        this.dimension = dimensionType.comp_349();
        this.field_9236 = client;
    }

    private long time;

    /** The world's game time in ticks. */
    public long method_8510() {
        // Reads a counter owned by this world and moved only by tickTime, where vanilla reads the
        // game time from the level data.
        return time;
    }

    /** Advances the game time by one tick (the host does this each tick). */
    public void tickTime() {
        time++;
    }

    public class_5321<class_1937> method_27983() {
        return key;
    }

    @Override
    public class_2874 method_8597() {
        return dimension;
    }

    @Override
    public boolean method_8608() {
        return field_9236;
    }

    @Override
    public class_5819 method_8409() {
        return field_9229;
    }

    /** The teams players here belong to. */
    abstract class_269 teams();

    @Override
    public class_2680 method_8320(class_2338 pos) {
        class_2680 state = blocks.get(pos.method_10063());
        // Any unset spot is plain air, also outside the build height, where vanilla gives void air
        // there.
        return state == null ? class_2246.field_10124.method_9564() : state;
    }

    @Override
    public class_3610 method_8316(class_2338 pos) {
        return method_8320(pos).method_26227();
    }

    @Override
    public class_2586 method_8321(class_2338 pos) {
        return blockEntities.get(pos.method_10063());
    }

    /** Whether the spot is in the build height and within the 30,000,000-block horizontal limit. */
    public boolean method_24794(class_2338 pos) {
        return !method_31606(pos) && pos.method_10263() >= -30000000 && pos.method_10260() >= -30000000
                && pos.method_10263() < 30000000 && pos.method_10260() < 30000000;
    }

    /** Whether the spot is in bounds and its chunk is loaded. */
    public boolean method_8477(class_2338 pos) {
        return method_24794(pos) && method_8393(pos.method_10263() >> 4, pos.method_10260() >> 4);
    }

    /** Whether an entity can stand on that face of the block there, when its chunk is loaded. */
    public boolean method_24368(class_2338 pos, class_1297 entity, class_2350 direction) {
        if (method_31606(pos)) return false;
        class_2791 chunk = method_8402(pos.method_10263() >> 4, pos.method_10260() >> 4, class_2806.field_12803, false);
        return chunk != null && method_8320(pos).method_26169(this, pos, entity, direction);
    }

    /** The loaded chunk at these chunk coordinates, for collisions (null when not loaded). */
    public class_1922 method_22338(int chunkX, int chunkZ) {
        return method_8402(chunkX, chunkZ, class_2806.field_12803, false);
    }

    @Override
    public boolean method_30092(class_2338 pos, class_2680 state, int flags, int maxUpdateDepth) {
        if (method_31606(pos)) return false;
        // Flags and the update depth are ignored, so no neighbour, shape or client updates follow.
        // Vanilla uses the flags to pick them.
        class_2680 old = state.method_26215() ? blocks.remove(pos.method_10063()) : blocks.put(pos.method_10063(), state);
        if (old == null) old = class_2246.field_10124.method_9564();
        if (old == state) return false;
        if (old.method_26204() != state.method_26204()) blockEntities.remove(pos.method_10063());
        if (state.method_26204() instanceof class_2343 maker && !blockEntities.containsKey(pos.method_10063())) {
            class_2586 entity = maker.method_10123(pos.method_10062(), state);
            if (entity != null) {
                entity.method_31662(this);
                blockEntities.put(pos.method_10063(), entity);
            }
        }
        method_19282(pos, old, state);
        return true;
    }

    public boolean method_8501(class_2338 pos, class_2680 state) {
        return method_8652(pos, state, 3);
    }

    @Override
    public boolean method_8650(class_2338 pos, boolean moving) {
        // Any non-empty fluid leaves water, even lava, and the moving flag is ignored. Vanilla
        // places the block of the fluid that is there.
        return method_8652(pos, method_8316(pos).method_15769() ? class_2246.field_10124.method_9564()
                : class_2246.field_10382.method_9564(), 3);
    }

    @Override
    public boolean method_30093(class_2338 pos, boolean drop, class_1297 breaker, int maxUpdateDepth) {
        if (method_8320(pos).method_26215()) return false;
        // Always leaves air, even in water, and drop and breaker are ignored, so there are no
        // drops and no break effect, unlike vanilla.
        return method_30092(pos, class_2246.field_10124.method_9564(), 3, maxUpdateDepth);
    }

    /** Adds a block entity at its position. */
    public void method_8438(class_2586 entity) {
        entity.method_31662(this);
        blockEntities.put(entity.method_11016().method_10063(), entity);
    }

    public void method_8544(class_2338 pos) {
        blockEntities.remove(pos.method_10063());
    }

    /** Marks the chunk holding a changed block entity as unsaved: the stand-in keeps no chunk save state. */
    public void method_8524(class_2338 pos) {
    }

    public void method_31594(class_5562 ticker) {
        tickers.add(ticker);
    }

    /** Runs the block entity tickers (the host calls this each tick). */
    public void tickBlockEntities() {
        for (class_5562 ticker : tickers) {
            if (ticker.method_31704()) tickers.remove(ticker);
            else ticker.method_31703();
        }
    }

    /** Neighbour shape updates: vanilla logic, nothing here. */
    public void method_8408(class_2338 pos, class_2248 block) {
    }

    /** Comparator updates: vanilla logic, nothing here. */
    public void method_8455(class_2338 pos, class_2248 block) {
    }

    /** Tells renderers and trackers of a change: nothing listens in the stand-in. */
    public void method_8413(class_2338 pos, class_2680 oldState, class_2680 newState, int flags) {
    }

    /** Block change hooks (POI and light): nothing here. */
    public void method_16109(class_2338 pos, class_2680 oldState, class_2680 newState) {
    }

    public void method_19282(class_2338 pos, class_2680 oldState, class_2680 newState) {
    }

    @Override
    public boolean method_8649(class_1297 entity) {
        if (entity.method_31481()) return false;
        entity.setWorld(this);
        if (!entities.contains(entity)) entities.add(entity);
        return true;
    }

    public List<class_1297> entities() {
        return entities;
    }

    @Override
    public <T extends class_1297> List<T> method_18023(class_5575<class_1297, T> filter, class_238 box,
            Predicate<? super T> test) {
        List<T> found = new ArrayList<>();
        for (class_1297 entity : entities) {
            T cast = filter.method_31796(entity);
            // An entity counts when its position is in the box, where vanilla tests whether its
            // bounding box meets the box.
            if (cast != null && box.method_1006(entity.method_19538()) && test.test(cast)) found.add(cast);
        }
        return found;
    }

    @Override
    public List<class_1297> method_8333(class_1297 except, class_238 box, Predicate<? super class_1297> test) {
        List<class_1297> found = new ArrayList<>();
        for (class_1297 entity : entities) {
            if (entity != except && box.method_1006(entity.method_19538()) && (test == null || test.test(entity))) {
                found.add(entity);
            }
        }
        return found;
    }

    public <T extends class_1297> List<T> method_18467(Class<T> type, class_238 box) {
        return method_18023(class_5575.method_31795(type), box, e -> true);
    }

    @Override
    public class_2784 method_8621() {
        return border;
    }

    /** The highest non-air block + 1 in a column, from the stored blocks (bottom Y when none). */
    @Override
    public int method_8624(class_2902.class_2903 type, int x, int z) {
        int top = method_31607();
        for (Map.Entry<Long, class_2680> e : blocks.entrySet()) {
            long p = e.getKey();
            if (class_2338.method_10061(p) == x && class_2338.method_10083(p) == z
                    && type.method_16402().test(e.getValue())) {
                top = Math.max(top, class_2338.method_10071(p) + 1);
            }
        }
        return top;
    }

    @Override
    public class_7699 method_45162() {
        return class_7701.field_40182;
    }

    public abstract MinecraftServer method_8503();

    public class_8109 method_48963() {
        return damageSources;
    }

    /** Rain strength between the last tick's and this tick's. */
    public float method_8430(float delta) {
        return oRainLevel + (rainLevel - oRainLevel) * delta;
    }

    /** Thunder strength between the last tick's and this tick's, times the rain strength. */
    public float method_8478(float delta) {
        return (oThunderLevel + (thunderLevel - oThunderLevel) * delta) * method_8430(delta);
    }

    /** Whether it rains: a rain strength above 0.2. */
    public boolean method_8419() {
        return method_8430(1.0F) > 0.2F;
    }

    /** Whether rain falls at a spot: it rains, and the biome there rolls rain (vanilla also wants open sky above). */
    public boolean method_8520(class_2338 pos) {
        return method_8419() && method_23753(pos).comp_349().method_48162(pos) == class_1959.class_1963.field_9382;
    }

    /** Sets the rain and thunder strengths (what the weather cycle does each tick). */
    protected void setWeatherLevels(float rain, float thunder) {
        oRainLevel = rainLevel;
        rainLevel = rain;
        oThunderLevel = thunderLevel;
        thunderLevel = thunder;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + key.method_29177() + "]";
    }
}
