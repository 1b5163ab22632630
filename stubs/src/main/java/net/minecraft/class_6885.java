// Stand-in for Minecraft's holder set (intermediary class_6885): a list of holders, maybe named by a tag.
package net.minecraft;

import java.util.Iterator;
import java.util.List;
import java.util.Optional;

public interface class_6885<T> extends Iterable<class_6880<T>> {
    List<class_6880<T>> holders();

    default int method_40247() {
        return holders().size();
    }

    default class_6880<T> method_40240(int i) {
        return holders().get(i);
    }

    default boolean method_40241(class_6880<T> holder) {
        // Searches the list even for a tag-named set; the game's named set asks the holder whether
        // it carries the tag.
        return holders().contains(holder);
    }

    default Optional<class_6862<T>> method_45925() {
        return Optional.empty();
    }

    @Override
    default Iterator<class_6880<T>> iterator() {
        return holders().iterator();
    }

    static <T> class_6885<T> method_40246(List<? extends class_6880<T>> holders) {
        List<class_6880<T>> copy = List.copyOf(holders);
        return () -> copy;
    }

    /** A holder set named by a tag. */
    static <T> class_6885<T> named(class_6862<T> tag, List<? extends class_6880<T>> holders) {
        List<class_6880<T>> copy = List.copyOf(holders);
        return new class_6885<>() {
            @Override
            public List<class_6880<T>> holders() {
                return copy;
            }

            @Override
            public Optional<class_6862<T>> method_45925() {
                return Optional.of(tag);
            }
        };
    }
}
