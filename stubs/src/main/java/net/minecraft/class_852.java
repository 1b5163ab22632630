// Stand-in for Minecraft's ChunkOcclusionDataBuilder (intermediary class_852): closed cells of a 16^3 section, flood-filled into the faces each open region links.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.BitSet;
import java.util.EnumSet;
import java.util.Set;

public class class_852 {
    private final BitSet closed = new BitSet(4096);
    private int openCount = 4096;

    private static int index(int x, int y, int z) {
        return (x & 15) | (z & 15) << 4 | (y & 15) << 8;
    }

    public void method_3682(class_2338 pos) {
        int index = index(pos.method_10263(), pos.method_10264(), pos.method_10260());
        if (!closed.get(index)) {
            closed.set(index);
            openCount--;
        }
    }

    public class_854 method_3679() {
        class_854 data = new class_854();
        if (4096 - openCount < 256) {
            data.method_3694(true);
        } else if (openCount == 0) {
            data.method_3694(false);
        } else {
            BitSet seen = (BitSet) closed.clone();
            // Vanilla starts fills only from open cells on the section's border. This loop also
            // starts from enclosed open pockets, whose fill reaches no face and so adds nothing.
            for (int start = seen.nextClearBit(0); start < 4096; start = seen.nextClearBit(start + 1)) {
                data.method_3693(fill(seen, start));
            }
        }
        return data;
    }

    private static Set<class_2350> fill(BitSet seen, int start) {
        Set<class_2350> faces = EnumSet.noneOf(class_2350.class);
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        queue.add(start);
        seen.set(start);
        while (!queue.isEmpty()) {
            int at = queue.poll();
            int x = at & 15;
            int z = at >> 4 & 15;
            int y = at >> 8 & 15;
            for (class_2350 direction : class_2350.values()) {
                int nx = x + direction.method_10148();
                int ny = y + direction.method_10164();
                int nz = z + direction.method_10165();
                if (nx < 0 || nx > 15 || ny < 0 || ny > 15 || nz < 0 || nz > 15) {
                    faces.add(direction);
                    continue;
                }
                int next = index(nx, ny, nz);
                if (!seen.get(next)) {
                    seen.set(next);
                    queue.add(next);
                }
            }
        }
        return faces;
    }
}
