// Stand-in for Minecraft's ChunkOcclusionData (intermediary class_854): which faces of a 16^3 section see each other.
package net.minecraft;

import java.util.BitSet;
import java.util.Set;

public class class_854 {
    private static final int FACES = class_2350.values().length;
    private final BitSet visibility = new BitSet(FACES * FACES);

    public void method_3693(Set<class_2350> faces) {
        for (class_2350 from : faces) {
            for (class_2350 to : faces) {
                method_3692(from, to, true);
            }
        }
    }

    public void method_3692(class_2350 from, class_2350 to, boolean visible) {
        visibility.set(from.ordinal() + to.ordinal() * FACES, visible);
        visibility.set(to.ordinal() + from.ordinal() * FACES, visible);
    }

    public void method_3694(boolean visible) {
        visibility.set(0, visibility.size(), visible);
    }

    public boolean method_3695(class_2350 from, class_2350 to) {
        return visibility.get(from.ordinal() + to.ordinal() * FACES);
    }
}
