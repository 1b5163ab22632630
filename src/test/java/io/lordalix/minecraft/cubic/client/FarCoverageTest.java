/*
 * Checks that FarCoverage answers as FarMesher.drawn does on a job carrying the same level,
 * origin, bottom, drops and drawn cubes. agrees walks x and z from -3 to 18, a 16-cell page with
 * three cells of border on each side, and rows from three below to two above ROWS. It fails on the
 * first cell where the two answers differ.
 */
package io.lordalix.minecraft.cubic.client;

import io.lordalix.minecraft.cubic.CubeKey;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import java.util.Random;
import net.minecraft.class_2826;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The cached coverage must answer as the mesher's cube-by-cube test, which it stands in for. */
class FarCoverageTest {
    static final int ROWS = 32;

    static void agrees(int level, int x0, int z0, int bottom, char[] drops, LongOpenHashSet drawn) {
        FarCoverage coverage = new FarCoverage(level, x0, z0, bottom, ROWS, drops, drawn);
        FarMesher.Job job = new FarMesher.Job(0L, 0, level, 0, x0, z0, bottom, new class_2826[0], drops,
                null, null, drawn, false, null, null, null, new float[0], new float[0]);
        for (int z = -3; z <= 18; z++)
            for (int x = -3; x <= 18; x++)
                for (int vy = -3; vy <= ROWS + 2; vy++)
                    assertEquals(FarMesher.drawn(job, x, vy, z), coverage.drawn(x, vy, z), level + ": " + x + " " + vy + " " + z);
    }

    @Test
    void answersAsTheCubeByCubeTest() {
        Random random = new Random(7);
        for (int level = 1; level <= 7; level++) {
            // A cell is v = 2^level blocks on a side and spans v >> 4 cubes, but at least one. The
            // x origin is negative and the z origin positive.
            int v = 1 << level, cubes = Math.max(1, v >> 4), x0 = -3 * 16 * v, z0 = 5 * 16 * v, bottom = -1;
            // Seven in eight cubes drawn over the page and its border, with drops of any size.
            LongOpenHashSet drawn = new LongOpenHashSet();
            // Cube ranges cover the page and its border with a cell to spare, and reach far down
            // for the drops. At level 4, v is 16, and cx runs from (-816 >> 4) - 1 = -52 to (-464
            // >> 4) + 1 = -28.
            for (int cx = (x0 - 3 * v >> 4) - 1; cx <= (x0 + 19 * v >> 4) + cubes; cx++)
                for (int cz = (z0 - 3 * v >> 4) - 1; cz <= (z0 + 19 * v >> 4) + cubes; cz++)
                    for (int cy = (-18 * v - 256 >> 4) - 1; cy <= (19 * v >> 4) + 1; cy++)
                        if (random.nextInt(8) != 0) drawn.add(CubeKey.pack(cx, cy, cz));
            char[] drops = new char[256];
            // Every third drop is 0 and the rest take any char value up to 65,535. Seed 7 makes
            // the run repeat exactly.
            for (int i = 0; i < drops.length; i++) drops[i] = (char) (i % 3 == 0 ? 0 : random.nextInt(65536));
            agrees(level, x0, z0, bottom, drops, drawn);
        }
    }

    @Test
    void aWideCellNeedsEveryCubeUnderIt() {
        // Level 6: a cell is 64 blocks, four cubes a side and four high.
        LongOpenHashSet drawn = new LongOpenHashSet();
        for (int cy = 0; cy < 4; cy++)
            for (int cx = 0; cx < 4; cx++) for (int cz = 0; cz < 4; cz++) drawn.add(CubeKey.pack(cx, cy, cz));
        char[] drops = new char[256];
        // With all 64 cubes under the cell drawn it is covered, and one missing cube, here 3, 2,
        // 3, uncovers it.
        assertTrue(new FarCoverage(6, 0, 0, 0, ROWS, drops, drawn).drawn(0, 0, 0));
        drawn.remove(CubeKey.pack(3, 2, 3));
        assertFalse(new FarCoverage(6, 0, 0, 0, ROWS, drops, drawn).drawn(0, 0, 0));
        // Lowered by a drop, the cell reaches into the cubes below, which are not drawn.
        drawn.add(CubeKey.pack(3, 2, 3));
        drops[0] = 1;
        // A drop of 1 in the first entry is enough to pull the cell into cube row -1, where
        // nothing is drawn.
        assertFalse(new FarCoverage(6, 0, 0, 0, ROWS, drops, drawn).drawn(0, 0, 0));
    }

    @Test
    void keysPastThePackedRangeAreTestedCubeByCube() {
        // Past the packed range a key wraps round: the cube at x 2^21 is kept as the one at -2^21.
        LongOpenHashSet drawn = new LongOpenHashSet();
        drawn.add(CubeKey.pack(1 << 21, 0, 0));
        drawn.add(CubeKey.pack(0, 1 << 19, 0));
        // With 16-block cells, the page at x 2^25 - 256 runs past block 2^25, the first block of
        // cube 2^21, one past the packed x range.
        agrees(4, (1 << 25) - 256, 0, 0, new char[256], drawn);
        // The same check for height, with the bottom pushed to 2^15 - 1.
        agrees(4, 0, 0, (1 << 15) - 1, new char[256], drawn);
    }
}
