/*
 * Exercises CubeStorage on a temporary world folder, and always reads what one instance wrote
 * through a fresh instance over the same folder. Cubes are grouped into region files of 8 by 8 by
 * 8 cubes. Both close and flush write the cubes put so far, and edits merge with a region's other
 * saved cubes. Damaged or unreadable region files are reported through onProblem, and neither file
 * is overwritten.
 */
package io.lordalix.minecraft.cubic;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.class_2487;
import net.minecraft.class_2874;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Region files: what one storage writes, a new storage over the same folder reads back. */
class CubeStorageTest {

    @TempDir
    Path world;

    /** The cubic level's storage, in the folder ServerCubeWorld gives it. */
    private CubeStorage storage() {
        return new CubeStorage(class_2874.method_12488(Cubic.LEVEL, world).resolve("cubes"));
    }

    /**
     * Tags built from different numbers differ, so each saved cube can be told from the others
     * when read back.
     */
    private static class_2487 cube(int blocks) {
        class_2487 tag = new class_2487();
        tag.method_10569("blocks", blocks);
        return tag;
    }

    /** Saves cube(i) as the i-th key, and closes. */
    private void save(long... keys) throws IOException {
        CubeStorage storage = storage();
        for (int i = 0; i < keys.length; i++) {
            storage.put(keys[i], cube(i));
        }
        // The reading instance is always a new one, so the cubes must reach disk by this close.
        storage.close();
    }

    @Test
    void cubesPutAreReadBackByANewStorageAfterClose() throws IOException {
        long[] keys = {CubeKey.pack(0, 0, 0), CubeKey.pack(7, 7, 7), CubeKey.pack(-1, -1, -1), CubeKey.pack(8, 0, 0)};
        save(keys);
        // 8³ cubes a file, named by region: cube -1 is in region -1.
        try (Stream<Path> files = Files.list(storage().directory())) {
            // Regions come from floor division by 8. Cubes 0 and 7 share region 0, cube -1 falls
            // in region -1 and cube 8 in region 1, which makes three files for four cubes.
            assertEquals(Set.of("r.0.0.0.nbt", "r.-1.-1.-1.nbt", "r.1.0.0.nbt"),
                    files.map(file -> file.getFileName().toString()).collect(Collectors.toSet()));
        }
        CubeStorage storage = storage();
        for (int i = 0; i < keys.length; i++) {
            assertEquals(cube(i), storage.read(keys[i]), CubeKey.toString(keys[i]));
        }
        assertNull(storage.read(CubeKey.pack(1, 0, 0)), "never put, in a saved region");
        assertNull(storage.read(CubeKey.pack(0, 100, 0)), "never put, in no saved region");
    }

    @Test
    void editsOfASavedRegionAreSavedBesideItsOtherCubes() throws IOException {
        long edited = CubeKey.pack(1, 2, 3);
        long kept = CubeKey.pack(2, 2, 3);
        long added = CubeKey.pack(3, 2, 3);
        save(edited, kept);
        CubeStorage storage = storage();
        storage.put(edited, cube(10));
        storage.put(added, cube(30));
        // flush alone, without close, is enough for another instance to read the edits.
        storage.flush();

        CubeStorage after = storage();
        assertEquals(cube(10), after.read(edited));
        // The kept cube was never put again, yet it survives the rewrite of its region.
        assertEquals(cube(1), after.read(kept));
        assertEquals(cube(30), after.read(added));
    }

    @Test
    void savedCubesAreListedByAreaAndHeightAcrossNegativeRegions() throws IOException {
        long farWest = CubeKey.pack(-9, 0, 0);
        long west = CubeKey.pack(-1, 5, 3);
        long origin = CubeKey.pack(0, 0, 0);
        save(farWest, west, origin, CubeKey.pack(5, -3, 7));
        CubeStorage storage = storage();
        // The area call finds the cubes at x -1 and x 0, in regions -1 and 0. It leaves out
        // farWest at x -9, in region -2, and the cube at x 5, z 7.
        assertEquals(Set.of(west, origin), Set.copyOf(storage.savedIn(-3, 0, 0, 3)));
        // savedFrom keeps the cubes whose y is at least its argument: from 0 it takes y 0 and y 5
        // but not y -3, and from 1 only y 5.
        assertEquals(Set.of(farWest, west, origin), Set.copyOf(storage.savedFrom(0)));
        assertEquals(Set.of(west), Set.copyOf(storage.savedFrom(1)));
    }

    @Test
    void unreadableRegionFilesAreNeverWrittenOver() throws IOException {
        long damagedCube = CubeKey.pack(0, 0, 0);
        // Cube 40 falls in region 5, whose file is replaced below by a folder.
        long blockedCube = CubeKey.pack(40, 0, 0);
        save(damagedCube);
        Path damaged = storage().directory().resolve("r.0.0.0.nbt");
        // Four bytes that cannot be read as a region.
        byte[] garbage = {1, 2, 3, 4};
        Files.write(damaged, garbage);
        // A region file that cannot even be read: a folder in its place.
        Path blocked = Files.createDirectory(damaged.resolveSibling("r.5.0.0.nbt"));

        CubeStorage storage = storage();
        List<CubeStorage.Problem> problems = new ArrayList<>();
        storage.onProblem(problems::add);
        assertNull(storage.read(damagedCube));
        assertNull(storage.read(blockedCube));
        // The damaged file is set aside whole and its area starts over; the unreadable one is
        // left as it is, and edits in its area wait for a restart.
        assertEquals(2, problems.size());
        assertEquals(damaged, problems.get(0).file());
        Path keptAs = problems.get(0).keptAs();
        assertArrayEquals(garbage, Files.readAllBytes(keptAs));
        assertEquals(new CubeStorage.Problem(blocked, null), problems.get(1));

        storage.put(damagedCube, cube(2));
        storage.put(blockedCube, cube(3));
        storage.close();
        // The damaged region's area started over, so the new cube reads back. The set-aside copy
        // is untouched, and the blocked path is still a folder.
        assertEquals(cube(2), storage().read(damagedCube));
        assertArrayEquals(garbage, Files.readAllBytes(keptAs));
        assertTrue(Files.isDirectory(blocked));
    }
}
