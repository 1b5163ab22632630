// Stand-in for Minecraft's server world (intermediary class_3218): a world of a server with its players, entities, chunks,
// saved data, time and weather; vanilla ticking (mobs, weather, random ticks) is not rebuilt.
package net.minecraft;

import java.nio.file.Path;
import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import net.minecraft.server.MinecraftServer;

public class class_3218 extends class_1937 implements class_5281 {
    private final MinecraftServer server;
    private final class_2794 generator;
    private final List<class_3222> players = new CopyOnWriteArrayList<>();
    private final class_26 savedData;
    private final class_3215 chunks;
    private final class_4153 pois = new class_4153(this);
    private final class_5138 structures = new class_5138(this);
    private final class_4543 biomes;
    private final class_3568 light = new class_3568(null, true, true);
    private final class_6756<class_2248> blockTicks = class_6754.method_39362();
    private final class_6756<class_3611> fluidTicks = class_6754.method_39362();
    private long timeOfDay;
    private boolean raining;

    public class_3218(MinecraftServer server, class_5321<class_1937> key, class_2874 dimension, class_2794 generator) {
        super(key, dimension, false);
        this.server = server;
        this.generator = generator;
        Path folder = class_2874.method_12488(key, server.method_27050(class_5218.field_24188));
        this.savedData = new class_26(folder.resolve("data"), server.method_30611());
        this.chunks = new class_3215(this, generator);
        this.biomes = new class_4543(this, class_4543.method_27984(method_8412()));
    }

    @Override
    public MinecraftServer method_8503() {
        return server;
    }

    @Override
    class_269 teams() {
        return server.method_3845();
    }

    public List<class_3222> players() {
        return players;
    }

    public List<class_3222> method_18456() {
        return players;
    }

    @Override
    public class_3218 method_8410() {
        return this;
    }

    @Override
    public long method_8412() {
        return server.method_27728().method_28057().method_28028();
    }

    public class_26 method_17983() {
        return savedData;
    }

    public class_3215 method_14178() {
        return chunks;
    }

    /** A block changed: the chunk source sends it to the players watching (vanilla also updates mob paths). */
    @Override
    public void method_8413(class_2338 pos, class_2680 oldState, class_2680 newState, int flags) {
        chunks.method_14128(pos);
    }

    @Override
    public class_2802 method_8398() {
        return chunks;
    }

    public class_2794 generator() {
        return generator;
    }

    /** The nearest structure of the tag the generator finds within radius chunks, or null. */
    public class_2338 method_8487(class_6862<class_3195> tag, class_2338 origin, int radius, boolean skipKnown) {
        List<class_6880<class_3195>> holders = new ArrayList<>();
        method_30349().method_30530(class_7924.field_41246).method_40286(tag).forEach(holders::add);
        // This stub does not check whether structure generation is on for the world, where the
        // game returns null when it is off.
        if (holders.isEmpty() || generator == null) {
            return null;
        }
        Pair<class_2338, class_6880<class_3195>> found = generator.method_12103(this, class_6885.method_40246(holders), origin,
                radius, skipKnown);
        return found == null ? null : found.getFirst();
    }

    /**
     * The nearest spot with a matching biome, searched in rings of the horizontal step out to the distance, at the origin's
     * height (vanilla also steps up and down by the vertical step).
     */
    public Pair<class_2338, class_6880<class_1959>> method_42108(Predicate<class_6880<class_1959>> biome, class_2338 origin,
            int maxDistance, int horizontalStep, int verticalStep) {
        int step = Math.max(1, horizontalStep);
        for (int ring = 0; ring <= maxDistance; ring += step) {
            for (int dz = -ring; dz <= ring; dz += step) {
                for (int dx = -ring; dx <= ring; dx += step) {
                    if (Math.abs(dx) != ring && Math.abs(dz) != ring) continue;
                    int x = origin.method_10263() + dx;
                    int z = origin.method_10260() + dz;
                    class_6880<class_1959> found = method_22387(x >> 2, origin.method_10264() >> 2, z >> 2);
                    if (biome.test(found)) {
                        return Pair.of(new class_2338(x, origin.method_10264(), z), found);
                    }
                }
            }
        }
        return null;
    }

    public class_4153 method_19494() {
        return pois;
    }

    public class_5138 method_27056() {
        return structures;
    }

    public class_3485 method_14183() {
        return server.method_27727();
    }

    @Override
    public class_5455 method_30349() {
        return server.method_30611();
    }

    @Override
    public class_4543 method_22385() {
        return biomes;
    }

    @Override
    public class_6880<class_1959> method_22387(int qx, int qy, int qz) {
        // This stub passes a null sampler, where the game passes the noise config's multi-noise
        // sampler, so biome sources that sample noise get none here.
        return generator == null ? method_30349().method_30530(class_7924.field_41236).method_40290(class_1972.field_9451)
                : generator.method_12098().method_38109(qx, qy, qz, null);
    }

    @Override
    public class_2791 method_8402(int x, int z, class_2806 status, boolean create) {
        return chunks.method_12121(x, z, status, create);
    }

    @Override
    public class_3568 method_22336() {
        return light;
    }

    @Override
    public class_5217 method_8401() {
        return server.method_27728().method_27859();
    }

    public class_1928 method_8450() {
        return server.method_27728().method_146();
    }

    public class_1267 method_8407() {
        // This stub returns a fixed difficulty, where the game takes the difficulty from the saved
        // level properties.
        return class_1267.field_5802;
    }

    @Override
    public int method_8615() {
        return generator == null ? 63 : generator.method_16398();
    }

    @Override
    public class_6756<class_2248> method_8397() {
        return blockTicks;
    }

    @Override
    public class_6756<class_3611> method_8405() {
        return fluidTicks;
    }

    public long method_8532() {
        return timeOfDay;
    }

    public void method_29199(long time) {
        this.timeOfDay = time;
    }

    public float method_30272() {
        return 1.0F;
    }

    public boolean method_8419() {
        return raining;
    }

    public void setRaining(boolean raining) {
        this.raining = raining;
    }

    /** Ends rain and thunder. */
    public void method_14195() {
        raining = false;
    }

    /** Saves the level unless the save is skipped: its saved data (vanilla also its chunks and entities). */
    public void method_14176(class_3536 progress, boolean flush, boolean skipSave) {
        if (!skipSave) {
            savedData.method_125();
        }
    }

    /**
     * One tick: only the night slept through is rebuilt. When every player sleeps (vanilla: enough of them, long
     * enough), the day is set to the next morning, the players wake and the rain ends, as the game rules allow.
     */
    public void method_18765(BooleanSupplier hasTimeLeft) {
        if (!players.isEmpty() && players.stream().allMatch(class_1309::method_6113)) {
            if (method_8450().method_8355(class_1928.field_19396)) {
                long time = method_8532() + 24000L;
                method_29199(time - time % 24000L);
            }
            method_23660();
            if (method_8450().method_8355(class_1928.field_19406) && method_8419()) {
                method_14195();
            }
        }
    }

    private void method_23660() {
        players.stream().filter(class_1309::method_6113).forEach(class_1309::method_18400);
    }

    /** Whether no block in the box stops movement (vanilla also tests entities and the world border). */
    public boolean method_8587(class_1297 entity, class_238 box) {
        for (int x = class_3532.method_15357(box.field_1323); x <= class_3532.method_15357(box.field_1320); x++) {
            for (int y = class_3532.method_15357(box.field_1322); y <= class_3532.method_15357(box.field_1325); y++) {
                for (int z = class_3532.method_15357(box.field_1321); z <= class_3532.method_15357(box.field_1324); z++) {
                    // This stub counts a whole block cell when its state blocks movement, where
                    // the game tests the block's collision shape against the box, so partial
                    // blocks count here even when the box misses their shape.
                    if (method_8320(new class_2338(x, y, z)).method_51367()) return false;
                }
            }
        }
        return true;
    }

    /** Whether the chunk at this packed chunk position ticks (the stand-in ticks every chunk). */
    public boolean method_39425(long chunkPos) {
        return true;
    }

    public boolean method_39998(class_1923 chunk) {
        return true;
    }

    public boolean method_41411(class_2338 pos) {
        return true;
    }

    /** Ticks an entity that rides nothing: keeps its last position, counts the tick and runs its own tick. */
    public void method_18762(class_1297 entity) {
        entity.method_38785();
        entity.field_6012++;
        // This stub does not tick passengers, where the game ticks each passenger after its
        // vehicle.
        entity.method_5773();
    }

    /** Keeps the points of interest in step with block changes: the stand-in's blocks have no kinds of interest. */
    @Override
    public void method_19282(class_2338 pos, class_2680 oldState, class_2680 newState) {
    }

    @Override
    public boolean method_8649(class_1297 entity) {
        if (entity instanceof class_3222 player) {
            if (!players.contains(player)) players.add(player);
            player.setWorld(this);
            return true;
        }
        return super.method_8649(entity);
    }

    public class_2338 method_43126() {
        return method_8401().method_56126();
    }
}
