// Stand-in for Minecraft's readable paletted container (intermediary class_7522): reads values by local x, y, z.
package net.minecraft;

import java.util.function.Predicate;

public interface class_7522<T> {
    T method_12321(int x, int y, int z);

    boolean method_19526(Predicate<T> test);

    /** A changeable copy. */
    class_2841<T> method_39957();
}
