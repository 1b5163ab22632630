/*
 * Checks LightmapRing, whose advance returns the next id in a cycle of the original texture and
 * two extra ones it creates on first use, and whose original maps any of them back. The tests
 * collect what release and failing advances free, and check that the original is never freed and
 * that the ring is inactive afterwards.
 */
package io.lordalix.minecraft.cubic.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntSupplier;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class LightmapRingTest {
    /**
     * Hands out the given ids in turn; asking past the end throws, so an unexpected third create
     * fails the test.
     */
    static IntSupplier handing(int... ids) {
        int[] next = {0};
        return () -> ids[next[0]++];
    }

    @Test
    void ringCyclesThroughTwoExtraTexturesAndFreesOnlyThose() {
        LightmapRing ring = new LightmapRing();
        List<Integer> freed = new ArrayList<>();
        IntSupplier create = handing(21, 22);
        // The cycle runs 7, 21, 22, 7, 21, and only the first advance creates.
        assertEquals(21, ring.advance(7, create, freed::add));
        assertEquals(22, ring.advance(21, create, freed::add));
        assertEquals(7, ring.advance(22, create, freed::add));
        assertEquals(21, ring.advance(7, create, freed::add));
        assertEquals(7, ring.original(22));
        assertEquals(5, ring.original(5));
        // 5 is neither the original nor a ring id, so advancing from it is refused.
        assertThrows(IllegalStateException.class, () -> ring.advance(5, create, freed::add));
        ring.release(freed::add);
        assertEquals(List.of(21, 22), freed);
        assertFalse(ring.active());
    }

    @Test
    void failuresFreeWhatWasMadeAndNeverTheOriginal() {
        List<Integer> freed = new ArrayList<>();
        LightmapRing ring = new LightmapRing();
        // 0 and -1 are refused before anything is created, as nothing reaches freed.
        assertThrows(IllegalStateException.class, () -> ring.advance(0, handing(21, 22), freed::add));
        assertThrows(IllegalStateException.class, () -> ring.advance(-1, handing(21, 22), freed::add));
        // A second texture repeating the first or the original is refused, and the first freed.
        assertThrows(IllegalStateException.class, () -> ring.advance(7, handing(21, 21), freed::add));
        assertThrows(IllegalStateException.class, () -> ring.advance(7, handing(21, 7), freed::add));
        // A first id equal to the original is refused and not freed, so freed holds just the two
        // 21s.
        assertThrows(IllegalStateException.class, () -> ring.advance(7, handing(7), freed::add));
        assertEquals(List.of(21, 21), freed);
        assertFalse(ring.active());
        // A failing free leaves the ring released, the first failure thrown and the next kept with it.
        ring.advance(7, handing(21, 22), freed::add);
        RuntimeException first = new RuntimeException("21"), second = new RuntimeException("22");
        RuntimeException thrown = assertThrows(RuntimeException.class,
                () -> ring.release(id -> { throw id == 21 ? first : second; }));
        assertSame(first, thrown);
        assertArrayEquals(new Throwable[] {second}, thrown.getSuppressed());
        assertFalse(ring.active());
    }
}
