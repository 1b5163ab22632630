/*
 * Checks FarOrder, which takes (distance, id) pairs and hands out their sorted positions through
 * index. A seeded random walk compares an order carried from round to round by sortFrom with a
 * fresh full sort of the same pairs. The static first is checked for returning the indices of the
 * smallest values, ties kept in index order.
 */
package io.lordalix.minecraft.cubic.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class FarOrderTest {
    /**
     * Collects index(0) up to index(size - 1), so two orders can be compared as plain arrays.
     */
    static int[] order(FarOrder order, int size) {
        int[] out = new int[size];
        for (int i = 0; i < size; i++) out[i] = order.index(i);
        return out;
    }

    @Test
    void carriedOrderMatchesASortAsElementsComeAndGo() {
        // The fixed seed makes every run the same, so a failing round number repeats.
        Random random = new Random(3);
        FarOrder carried = new FarOrder(), sorted = new FarOrder();
        List<Integer> present = new ArrayList<>();
        double[] distance = new double[300];
        for (int round = 0, next = 0; round < 40; round++) {
            // Each round drops a few elements, adds up to three and nudges distances, with many ties;
            // every tenth round moves everything, and the epoch changes now and then.
            Collections.shuffle(present, random);
            present.subList(0, Math.min(present.size(), random.nextInt(4))).clear();
            // Round 0 adds 150 ids and later rounds add round % 4, which sums to 60 over rounds 1
            // to 39, so at most 210 ids ever fit the 300 distances; next only grows, so no id
            // repeats.
            for (int k = round == 0 ? 150 : round % 4; k > 0; k--) present.add(next++);
            for (int id = 0; id < distance.length; id++)
                distance[id] = round % 10 == 9 ? random.nextInt(1000) : Math.max(0, distance[id] + random.nextInt(3) - 1);
            carried.clear(present.size());
            sorted.clear(present.size());
            for (int id : present) {
                carried.add(distance[id], id);
                sorted.add(distance[id], id);
            }
            // round / 15 is 0, 1 or 2 over the 40 rounds, so the carried order also meets a
            // changed first argument at rounds 15 and 30.
            carried.sortFrom(round / 15, distance.length);
            sorted.sort();
            assertArrayEquals(order(sorted, present.size()), order(carried, present.size()), "round " + round);
        }
    }

    @Test
    void firstKeepsTheSmallestInOrderWithTiesByIndex() {
        long[] values = {5, 1, 9, 1, 3, 7};
        assertArrayEquals(new int[] {1, 3, 4}, FarOrder.first(values, 3));
        assertArrayEquals(new int[] {1, 3, 4, 0, 5, 2}, FarOrder.first(values, 10));
        assertArrayEquals(new int[0], FarOrder.first(values, 0));
    }
}
