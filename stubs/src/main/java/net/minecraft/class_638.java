// Stand-in for Minecraft's ClientWorld (intermediary class_638): the client's world with its players, chunks, biome, time and weather as the host sets them.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;

public class class_638 extends class_1937 {
    private final class_634 networkHandler;
    private final class_5271 properties;
    private final class_761 worldRenderer;
    private final class_631 chunkManager;
    private final class_3568 lightingProvider = new class_3568(null, true, true);
    private final class_4543 biomeAccess;
    private final class_269 scoreboard = new class_269();
    private final List<class_742> players = new CopyOnWriteArrayList<>();
    private final class_6756<class_2248> blockTicks = class_6754.method_39362();
    private final class_6756<class_3611> fluidTicks = class_6754.method_39362();
    private final class_5294 dimensionEffects;
    private class_6880<class_1959> biome;
    private float rainGradient;

    public class_638(class_634 networkHandler, class_5271 properties, class_5321<class_1937> registryRef,
            class_6880<class_2874> dimensionType, int loadDistance, int simulationDistance, Supplier<?> profiler,
            class_761 worldRenderer, boolean debugWorld, long seed) {
        super(registryRef, dimensionType.comp_349(), true);
        this.networkHandler = networkHandler;
        this.properties = properties;
        this.worldRenderer = worldRenderer;
        this.chunkManager = new class_631(this);
        this.biomeAccess = new class_4543(this, seed);
        this.dimensionEffects = new class_5294(registryRef == class_1937.field_25180);
    }

    public class_5294 method_28103() {
        return dimensionEffects;
    }

    public class_2338 method_43126() {
        return properties.method_56126();
    }

    /** Host: the biome every position of this world reports. */
    public void setBiome(class_6880<class_1959> biome) {
        this.biome = biome;
    }

    /** Host: the rain strength, 0..1. */
    public void setRainGradient(float rainGradient) {
        this.rainGradient = rainGradient;
    }

    public class_634 networkHandler() {
        return networkHandler;
    }

    @Override
    public MinecraftServer method_8503() {
        return null;
    }

    @Override
    class_269 teams() {
        return scoreboard;
    }

    @Override
    public List<class_742> method_18456() {
        return players;
    }

    @Override
    public class_5271 method_8401() {
        return properties;
    }

    @Override
    public class_631 method_8398() {
        return chunkManager;
    }

    @Override
    public class_6756<class_2248> method_8397() {
        return blockTicks;
    }

    @Override
    public class_6756<class_3611> method_8405() {
        return fluidTicks;
    }

    @Override
    public class_2791 method_8402(int x, int z, class_2806 status, boolean create) {
        return chunkManager.method_12121(x, z, status, create);
    }

    @Override
    public class_4543 method_22385() {
        return biomeAccess;
    }

    @Override
    public class_6880<class_1959> method_22387(int qx, int qy, int qz) {
        // Gives the host's biome when one is set; vanilla's client world always gives plains from
        // this method.
        return biome != null ? biome
                : method_30349().method_30530(class_7924.field_41236).method_40290(class_1972.field_9451);
    }

    @Override
    public class_5455 method_30349() {
        return networkHandler.method_29091();
    }

    @Override
    public class_3568 method_22336() {
        return lightingProvider;
    }

    /** Colours from the biome at the position. */
    @Override
    public int method_23752(class_2338 pos, class_6539 resolver) {
        // Reads the biome at one position only; vanilla blends the colours of nearby biomes over
        // the biome blend radius and caches them.
        return resolver.getColor(method_23753(pos).comp_349(), pos.method_10263(), pos.method_10260());
    }

    /** Sets a block the server sent (vanilla's update, without its prediction bookkeeping). */
    public void method_41928(class_2338 pos, class_2680 state, int flags) {
        method_8652(pos, state, flags);
    }

    /** One random display tick near a centre: the block, fluid and biome there are read; no particles are made. */
    public void method_2943(int centerX, int centerY, int centerZ, int radius, class_5819 random, class_2248 block,
            class_2338.class_2339 pos) {
        pos.method_10103(centerX + random.method_43048(radius) - random.method_43048(radius),
                centerY + random.method_43048(radius) - random.method_43048(radius),
                centerZ + random.method_43048(radius) - random.method_43048(radius));
        class_2680 state = method_8320(pos);
        class_3610 fluid = method_8316(pos);
        class_6880<class_1959> biome = method_23753(pos);
    }

    public float method_30274(float tickDelta) {
        // Always follows the time of day; vanilla uses the dimension's fixed time when it has one.
        double day = properties.method_217() / 24000.0 - 0.25;
        double fraction = day - Math.floor(day);
        double eased = 0.5 - Math.cos(fraction * Math.PI) / 2.0;
        return (float) (fraction * 2.0 + eased) / 3.0F;
    }

    public float method_8430(float tickDelta) {
        // tickDelta is ignored; vanilla interpolates between the last and current rain strength.
        return rainGradient;
    }

    /** The clouds' colour: white, darkened by night and rain. */
    public class_243 method_23785(float tickDelta) {
        float day = class_3532.method_15363(class_3532.method_15362(method_30274(tickDelta) * 6.2831855F) * 2.0F + 0.5F,
                0.0F, 1.0F);
        float rain = 1.0F - rainGradient * 0.95F * 0.5F;
        double light = day * 0.9F + 0.1F;
        return new class_243(light * rain, light * rain, (day * 0.85F + 0.15F) * rain);
    }

    /** Leaves the world: nothing to close in the stand-in. */
    public void method_8525() {
    }

    /** The client world's properties: spawn, time, weather, and the horizon. */
    public static class class_5271 implements class_5217 {
        private final boolean flatWorld;
        private class_2338 spawnPos = class_2338.field_10980;
        private long time;
        private long timeOfDay;
        private boolean raining;

        /**
         * Difficulty and hardcore are dropped here; vanilla keeps both and reports them through
         * its getters.
         */
        public class_5271(class_1267 difficulty, boolean hardcore, boolean flatWorld) {
            this.flatWorld = flatWorld;
        }

        @Override
        public class_2338 method_56126() {
            return spawnPos;
        }

        @Override
        public long method_188() {
            return time;
        }

        @Override
        public long method_217() {
            return timeOfDay;
        }

        @Override
        public boolean method_156() {
            return raining;
        }

        /** Where the sky's lower half starts: the bottom of a flat world, else 63. */
        public double method_28105(class_5539 world) {
            return flatWorld ? world.method_31607() : 63.0;
        }
    }
}
