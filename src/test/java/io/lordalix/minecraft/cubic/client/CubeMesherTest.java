/*
 * Builds a single cube through CubeMesher with air around it and checks two outputs besides the
 * meshes. One is the face-to-face visibility mask, read back through CubeCaves.joins; the other is
 * the packed light array, with sky light in the high nibble and block light in the low.
 */
package io.lordalix.minecraft.cubic.client;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_2841;
import net.minecraft.class_310;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** What a built cube hands the renderer besides its meshes: which faces see each other, and its light. */
class CubeMesherTest {
    @TempDir Path game;

    static class_2841<class_2680> section(class_2248 block) {
        return new class_2841<>(class_2248.field_10651, block.method_9564(), class_2841.class_6563.field_34569);
    }

    /** Cube (0, 1, 0) holding {@code centre}, air around it, every column topped at {@code top}. */
    @SuppressWarnings("unchecked")
    CubeMesher.Built build(class_2841<class_2680> centre, int top) {
        new class_310(game.toFile());
        class_2841<class_2680>[] states = new class_2841[27];
        states[13] = centre;
        // All nine columns get the same top in each of their 256 heights.
        int[][] tops = new int[9][256];
        for (int[] column : tops) Arrays.fill(column, top);
        return CubeMesher.build(new CubeMesher.Snapshot(1L, 1, 0, 1, 0, states, null, tops, 8, 40, 8, false, null,
            Map.of(), Map.of()));
    }

    static boolean sees(long visibility, class_2350 from, class_2350 to) {
        return CubeCaves.joins(visibility, from.ordinal(), to.ordinal());
    }

    @Test
    void aFloorSplitsUpFromDownAndATorchLightsByDistance() {
        class_2841<class_2680> centre = section(class_2246.field_10124);
        // A full layer at local y 8 splits the cube into an upper and a lower half, each still
        // open to its four sides.
        for (int x = 0; x < 16; x++)
            for (int z = 0; z < 16; z++) centre.method_35321(x, 8, z, class_2246.field_10340.method_9564());
        centre.method_35321(3, 3, 3, class_2246.field_10336.method_9564());
        // Every column's top is the floor, world y 24: open sky above it only.
        CubeMesher.Built built = build(centre, 24);
        assertFalse(sees(built.visibility(), class_2350.field_11036, class_2350.field_11033));
        assertTrue(sees(built.visibility(), class_2350.field_11043, class_2350.field_11035));
        assertTrue(sees(built.visibility(), class_2350.field_11036, class_2350.field_11039));
        assertTrue(sees(built.visibility(), class_2350.field_11033, class_2350.field_11034));
        // Sky light in the high nibble, block light in the low; the torch's 14 falls one a block.
        byte[] light = built.light();
        // Light is indexed y<<8 | z<<4 | x, and y 12 lies above the floor, so it holds full sky
        // light and no block light.
        assertEquals((byte) 0xF0, light[12 << 8 | 5 << 4 | 5]);
        assertEquals(14, light[3 << 8 | 3 << 4 | 3] & 15);
        // The block at y 2, z 0, x 0 is 1 + 3 + 3 = 7 steps from the torch at 3, 3, 3, so it keeps
        // 14 - 7.
        assertEquals(14 - 7, light[2 << 8 | 0 << 4 | 0] & 15);
        // The floor block itself holds no light.
        assertEquals(0, light[8 << 8 | 5 << 4 | 5]);
    }

    @Test
    void fewOpaqueBlocksSeeEverywhereAndSolidRockNowhere() {
        // All air, with the tops far below, is open in every direction.
        assertEquals(CubeCaves.OPEN, build(section(class_2246.field_10124), -1000).visibility());
        // 240 opaque blocks, under the 256 that make a cube worth closing.
        class_2841<class_2680> wall = section(class_2246.field_10124);
        for (int y = 0; y < 16; y++) for (int x = 0; x < 15; x++) wall.method_35321(x, y, 0, class_2246.field_10340.method_9564());
        assertEquals(CubeCaves.OPEN, build(wall, -1000).visibility());
        // A cube of solid rock under tops at 1000 joins no faces, and with no sky it holds no
        // light even in its first block.
        CubeMesher.Built rock = build(section(class_2246.field_10340), 1000);
        assertEquals(0L, rock.visibility());
        assertEquals(0, rock.light()[0]);
    }
}
