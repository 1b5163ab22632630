/*
 * Hands out dense ids, counting up from 0, for each distinct combination of block state, face
 * direction, tint and textured flag. It packs INTS ints per id into one growing array, which copy
 * slices out by id range. The atlas rect, colour and tint come from FarFaces, while the block id
 * comes from whichever table rebind last bound. states remembers each id's state so that a rebind
 * can rewrite that slot for every existing id. Every method that touches the shared arrays is
 * synchronized on the instance, and Recent puts a per-thread cache in front of id.
 */
package io.lordalix.minecraft.cubic.client;

import it.unimi.dsi.fastutil.HashCommon;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.Arrays;

import javax.annotation.Nullable;

import net.minecraft.class_1959;
import net.minecraft.class_2246;
import net.minecraft.class_2350;
import net.minecraft.class_2498;
import net.minecraft.class_2680;
import net.minecraft.class_3481;
import net.minecraft.class_3486;
import net.minecraft.class_3610;
import net.minecraft.class_6880;

/**
 * Interns the looks of far faces (state, face, tint, textured) as ids, each with
 * {@link #INTS} ints of data for the shader.
 */
final class FarLooks {

    // Ints per look: the face's atlas rect (u0, v0, u1, v1 as float bits), its colour, its tint,
    // the state's block id, and the textured flag with the material above MATERIAL_SHIFT.
    static final int INTS = 8;
    /**
     * TEXTURED is bit 0 of the eighth int and the material sits four bits up, so a textured look
     * of material 12 packs as 1 | 12 << 4 = 193.
     */
    static final int TEXTURED = 1;
    static final int MATERIAL_SHIFT = 4;

    // A coarse material class from the state's fluid, light, tags and sound group.
    static int material(class_2680 state) {
        // The first test that matches decides, so a state caught by the fluid tests gets 12 or 6
        // before its light, tags or sound are looked at. Every result lies from 0 to 15, which
        // fits the four bits above MATERIAL_SHIFT.
        class_3610 fluid = state.method_26227();
        if (fluid.method_15767(class_3486.field_15517)) return 12;
        if (fluid.method_15767(class_3486.field_15518) || state.method_27852(class_2246.field_10092)) return 6;
        if (state.method_26213() > 0) return 15;
        if (state.method_26164(class_3481.field_15503)) return 1;
        if (state.method_27852(class_2246.field_10219)) return 13;
        if (state.method_26164(class_3481.field_29823) || state.method_26164(class_3481.field_15467)) return 8;
        if (state.method_26164(class_3481.field_15466) || state.method_27852(class_2246.field_9979)
                || state.method_27852(class_2246.field_10344) || state.method_27852(class_2246.field_10255)) return 9;
        if (state.method_26164(class_3481.field_36265)) return 10;
        if (state.method_26164(class_3481.field_29822)) return 5;
        if (state.method_26164(class_3481.field_15475) || state.method_26164(class_3481.field_15471)) return 3;
        if (state.method_26164(class_3481.field_25807)) return 11;
        class_2498 sound = state.method_26231();
        if (sound == class_2498.field_29033 || sound == class_2498.field_29034
                || sound == class_2498.field_29035 || sound == class_2498.field_29036)
            return 7;
        if (sound == class_2498.field_11533 || sound == class_2498.field_27204
                || sound == class_2498.field_22150)
            return 4;
        if (sound == class_2498.field_11547) return 3;
        if (sound == class_2498.field_11544 || state.method_26164(class_3481.field_25806)) return 2;
        return 0;
    }

    /**
     * The biome enters only through the tint, so two biomes that tint a face alike share one id.
     */
    private record Key(class_2680 state, int face, int tint, boolean textured) {}

    private final Object2IntOpenHashMap<Key> ids = new Object2IntOpenHashMap<>();
    /**
     * data holds INTS ints per id and states holds one entry per id. Both start at 1024 ids and
     * double independently once count passes them.
     */
    private int[] data = new int[8 * 1024];
    private class_2680[] states = new class_2680[1024];
    private int count;
    private int rebinds;

    @Nullable
    private Object2IntMap<class_2680> blockIds;

    synchronized int id(FarFaces faces, class_2680 state,
                        class_2350 direction, class_6880<class_1959> biome, boolean textured) {
        FarFaces.Face face = faces.face(state, direction);
        int tint = faces.tint(state, biome, face);
        Key key = new Key(state, direction.method_10146(), tint, textured);
        int id = ids.getOrDefault(key, -1);
        if (id >= 0) return id;
        id = count++;
        // count has already moved past id, and it rises by one per call, so a single doubling
        // always makes room for slot id.
        if (count * INTS > data.length) {
            data = Arrays.copyOf(data, data.length * 2);
        }
        if (count > states.length) states = Arrays.copyOf(states, states.length * 2);
        states[id] = state;
        int at = id * INTS;
        data[at] = Float.floatToIntBits(face.u0());
        data[at + 1] = Float.floatToIntBits(face.v0());
        data[at + 2] = Float.floatToIntBits(face.u1());
        data[at + 3] = Float.floatToIntBits(face.v1());
        data[at + 4] = face.rgb() & 0xffffff;
        data[at + 5] = tint & 0xffffff;
        // This slot follows the table bound now, and rebind rewrites it for every id whenever
        // another table is bound.
        data[at + 6] = blockId(state);
        data[at + 7] = (textured ? TEXTURED : 0) | material(state) << MATERIAL_SHIFT;
        ids.put(key, id);
        return id;
    }

    // The state's id in the bound table, 0 when none is bound or the state is missing.
    private int blockId(class_2680 state) {
        return blockIds == null ? 0 : Math.max(0, blockIds.getOrDefault(state, 0));
    }

    // Off with -Dlordalix.far.recentLooks=false.
    static final boolean RECENT_LOOKS = !"false".equals(System.getProperty("lordalix.far.recentLooks"));

    private static final ThreadLocal<Recent> RECENT = ThreadLocal.withInitial(Recent::new);

    // A per-thread direct-mapped cache of recent lookups in front of the synchronized map;
    // collisions only cost a lookup.
    static final class Recent {
        private static final int SIZE = 512;
        private final class_2680[] states = new class_2680[SIZE];
        private final Object[] biomes = new Object[SIZE];
        private final int[] sides = new int[SIZE];
        private final int[] ids = new int[SIZE];
        @Nullable
        private FarLooks looks;
        @Nullable
        private FarFaces faces;

        /**
         * Only states and biomes are emptied when the thread moves to another looks or faces pair.
         * A slot with a null state can't match a non-null state, so ids and sides left from the
         * old pair are never read for one.
         */
        static Recent of(FarLooks looks, FarFaces faces) {
            Recent recent = RECENT.get();
            if (recent.looks != looks || recent.faces != faces) {
                Arrays.fill(recent.states, null);
                Arrays.fill(recent.biomes, null);
                recent.looks = looks;
                recent.faces = faces;
            }
            return recent;
        }

        int id(class_2680 state, class_2350 direction,
               @Nullable class_6880<class_1959> biome, boolean textured) {
            if (!RECENT_LOOKS) return looks.id(faces, state, direction, biome, textured);
            // side packs the direction's int with the textured bit: direction 3, textured, gives 3
            // << 1 | 1 = 7.
            int side = direction.method_10146() << 1 | (textured ? 1 : 0);
            // The mask works because SIZE is a power of two. A collision just overwrites the slot.
            int slot = HashCommon.mix(System.identityHashCode(state) * 31
                    + System.identityHashCode(biome) * 16 + side) & (SIZE - 1);
            // The match compares the biome holder itself, not its tint, so a different holder
            // misses here and falls through to the synchronized map, which may still return the
            // same id.
            if (states[slot] == state && biomes[slot] == biome && sides[slot] == side) return ids[slot];
            int id = looks.id(faces, state, direction, biome, textured);
            states[slot] = state;
            biomes[slot] = biome;
            sides[slot] = side;
            ids[slot] = id;
            return id;
        }
    }

    /**
     * Binding the same map instance again does nothing. Otherwise the block-id slot of every
     * interned id is rewritten from the new table (0 when it is null) and rebinds rises by one.
     */
    synchronized void rebind(@Nullable Object2IntMap<class_2680> ids) {
        if (ids == blockIds) return;
        blockIds = ids;
        for (int id = 0; id < count; id++) data[id * INTS + 6] = blockId(states[id]);
        rebinds++;
    }

    synchronized int rebinds() {
        return rebinds;
    }

    synchronized int count() {
        return count;
    }

    /**
     * from and to are ids, not int offsets, so copy(2, 5) returns the 24 ints of ids 2, 3 and 4.
     */
    synchronized int[] copy(int from, int to) {
        return Arrays.copyOfRange(data, from * INTS, to * INTS);
    }
}
