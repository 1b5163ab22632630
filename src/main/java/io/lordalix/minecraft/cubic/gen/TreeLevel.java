/*
 * Answers block reads from a map of written states, falling back to one fixed ground column that
 * is the same for every x and z. All writes go into that map, so after growth the map holds
 * exactly what was placed and nothing touches a real world. Every other query answers with a
 * constant, an empty list, null or a fresh default object, and scheduling, sound, particle and
 * event calls do nothing. Reads and writes share the map, so any code that checks blocks after
 * placing them sees its own earlier writes.
 */
package io.lordalix.minecraft.cubic.gen;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.class_1266;
import net.minecraft.class_1267;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1922;
import net.minecraft.class_1953;
import net.minecraft.class_1959;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2394;
import net.minecraft.class_243;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2784;
import net.minecraft.class_2791;
import net.minecraft.class_2802;
import net.minecraft.class_2806;
import net.minecraft.class_2823;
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
import net.minecraft.class_5575;
import net.minecraft.class_5712;
import net.minecraft.class_5819;
import net.minecraft.class_6754;
import net.minecraft.class_6756;
import net.minecraft.class_6880;
import net.minecraft.class_7699;
import net.minecraft.class_7701;
import net.minecraft.class_8527;
import net.minecraft.server.MinecraftServer;

/**
 * A minimal level for growing a single tree: a column of air above, the top block at y = -1,
 * the under block down to y = -4 and stone below. Placed blocks are recorded in {@link #blocks};
 * entities, ticks, sounds and events are ignored.
 */
final class TreeLevel implements class_5281 {

    private static final class_2680 AIR = class_2246.field_10124.method_9564();
    private static final class_2680 STONE = class_2246.field_10340.method_9564();

    private final class_2680 top;
    private final class_2680 under;
    private final class_6880<class_1959> biome;
    private final class_5819 random;
    private final class_4543 biomes;
    private final class_3568 light;
    /**
     * Keyed by the long each position packs into. The linked map iterates in first-write order,
     * and a later write to the same position replaces the state in place.
     */
    final Long2ObjectLinkedOpenHashMap<class_2680> blocks = new Long2ObjectLinkedOpenHashMap<>();

    TreeLevel(final class_2680 top, final class_2680 under,
              final class_6880<class_1959> biome, final class_5819 random) {
        this.top = top;
        this.under = under;
        this.biome = biome;
        this.random = random;
        // Biome lookups go through this level with a fixed seed of 0, ending at the single biome
        // given to the constructor.
        this.biomes = new class_4543(this, 0L);
        // The light provider's chunk lookup returns null for every column, and its world is this
        // level.
        this.light = new class_3568(new class_2823() {
            public class_8527 method_12246(final int x, final int z) {
                return null;
            }

            public class_1922 method_16399() {
                return TreeLevel.this;
            }
        }, false, false);
    }

    /** The unwritten ground block at a height. */
    class_2680 ground(final int y) {
        // Depends only on y: y 0 and up is air, -1 is top, -2 to -4 are under, and -5 and below
        // are stone.
        return y >= 0 ? AIR : y == -1 ? top : y >= -4 ? under : STONE;
    }

    @Override
    public class_2680 method_8320(final class_2338 pos) {
        final class_2680 written = this.blocks.get(pos.method_10063());
        // A written state always wins over the ground, so writing air at y = -2 makes that spot
        // read as air.
        return written != null ? written : this.ground(pos.method_10264());
    }

    public class_3610 method_8316(class_2338 pos) {
        return this.method_8320(pos).method_26227();
    }

    public boolean method_30092(final class_2338 pos, final class_2680 state,
                                final int flags, final int recursionLeft) {
        // Flags and recursion depth are ignored; every write is stored and reported as successful.
        this.blocks.put(pos.method_10063(), state);
        return true;
    }

    public boolean method_8650(final class_2338 pos, final boolean moving) {
        // Removal goes through method_8652 with flags 3, writing air.
        return this.method_8652(pos, AIR, 3);
    }

    public boolean method_30093(final class_2338 pos, final boolean drop,
                                @Nullable final class_1297 entity, final int recursionLeft) {
        // Returns false and writes nothing when method_26215 holds for the current state;
        // otherwise it writes air. Drops and the entity are ignored.
        return !this.method_8320(pos).method_26215() ? this.method_30092(pos, AIR, 3, recursionLeft) : false;
    }

    public boolean method_16358(final class_2338 pos, final Predicate<class_2680> predicate) {
        // The predicate sees the same merged view as method_8320, so written blocks count.
        return predicate.test(this.method_8320(pos));
    }

    public boolean method_35237(final class_2338 pos, final Predicate<class_3610> predicate) {
        return predicate.test(this.method_8316(pos));
    }

    @Override
    @Nullable
    public class_2586 method_8321(final class_2338 pos) {
        // No block entities exist here, whatever has been written.
        return null;
    }

    public int method_8624(final class_2902.class_2903 type, final int x, final int z) {
        // Fixed at 0 for every type and column, regardless of written blocks.
        return 0;
    }

    /**
     * Entities are never kept, so every entity and player query below is empty or null.
     */
    public boolean method_8649(final class_1297 entity) {
        return false;
    }

    public <T extends class_1297> List<T> method_18023(final class_5575<class_1297, T> test,
                                                        final class_238 box, final Predicate<? super T> predicate) {
        return Collections.emptyList();
    }

    public List<class_1297> method_8333(@Nullable final class_1297 except, final class_238 box,
                                        @Nullable final Predicate<? super class_1297> predicate) {
        return Collections.emptyList();
    }

    public List<? extends class_1657> method_18456() {
        return Collections.emptyList();
    }

    @Nullable
    public class_1657 method_8604(final double x, final double y, final double z,
                                  final double distance, @Nullable final Predicate<class_1297> predicate) {
        return null;
    }

    @Nullable
    public class_2791 method_8402(final int x, final int z, final class_2806 status, final boolean required) {
        return null;
    }

    /**
     * Reports every chunk as present, while the chunk lookup above still returns null.
     */
    public boolean method_8393(final int x, final int z) {
        return true;
    }

    public class_4543 method_22385() {
        return this.biomes;
    }

    public class_6880<class_1959> method_22387(final int qx, final int qy, final int qz) {
        // One biome holder for every quarter-position, so all biome checks agree.
        return this.biome;
    }

    public class_6880<class_1959> method_16359(final int qx, final int qy, final int qz) {
        return this.biome;
    }

    public float method_24852(final class_2350 direction, final boolean shade) {
        return 1.0F;
    }

    public class_3568 method_22336() {
        return this.light;
    }

    public int method_8594() {
        return 0;
    }

    /**
     * These vertical values are constants and do not follow the ground layers or written blocks.
     */
    public int method_31607() {
        return -64;
    }

    public int method_31605() {
        return 512;
    }

    public int method_8615() {
        return -64;
    }

    @Nullable
    public class_3218 method_8410() {
        return null;
    }

    public long method_8412() {
        return 0L;
    }

    public class_5819 method_8409() {
        return this.random;
    }

    public class_5455 method_30349() {
        return class_5455.field_40585;
    }

    public class_7699 method_45162() {
        return class_7701.field_40182;
    }

    @Nullable
    public class_5217 method_8401() {
        return null;
    }

    /**
     * A new fixed difficulty object is built on each call, with no time or moon values.
     */
    public class_1266 method_8404(final class_2338 pos) {
        return new class_1266(class_1267.field_5802, 0L, 0L, 0.0F);
    }

    @Nullable
    public MinecraftServer method_8503() {
        return null;
    }

    @Nullable
    public class_2802 method_8398() {
        return null;
    }

    /**
     * A new default border is built on each call.
     */
    public class_2784 method_8621() {
        return new class_2784();
    }

    @Nullable
    public class_2874 method_8597() {
        return null;
    }

    public boolean method_8608() {
        return false;
    }

    public long method_39224() {
        return 0L;
    }

    public class_6756<class_2248> method_8397() {
        // Both tick schedulers are the empty scheduler from class_6754, which fits with the
        // schedule methods below doing nothing.
        return class_6754.method_39362();
    }

    public class_6756<class_3611> method_8405() {
        return class_6754.method_39362();
    }

    public void method_39280(final class_2338 pos, final class_2248 block,
                             final int delay, final class_1953 priority) {
    }

    public void method_39279(final class_2338 pos, final class_2248 block, final int delay) {
    }

    public void method_39282(final class_2338 pos, final class_3611 fluid,
                             final int delay, final class_1953 priority) {
    }

    public void method_39281(final class_2338 pos, final class_3611 fluid, final int delay) {
    }

    /**
     * Sounds, particles, level events and game events are dropped without effect.
     */
    public void method_8396(@Nullable final class_1657 player, final class_2338 pos,
                            final class_3414 sound, final class_3419 source,
                            final float volume, final float pitch) {
    }

    public void method_8406(final class_2394 particle, final double x, final double y,
                            final double z, final double dx, final double dy, final double dz) {
    }

    public void method_8444(@Nullable final class_1657 player, final int type,
                            final class_2338 pos, final int data) {
    }

    public void method_32888(final class_6880<class_5712> event, final class_243 pos,
                             final class_5712.class_7397 context) {
    }
}
