// Stand-in for Minecraft's points of interest of a world (intermediary class_4153): per-section records of spots with
// their kind and free tickets.
package net.minecraft;

import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class class_4153 extends class_4180<class_4157> {
    public class_4153(class_5539 heightAccessor) {
        super(class_4157::new, heightAccessor);
    }

    /** The records of a chunk column, section by section up the build height. */
    public Stream<class_4156> method_19123(Predicate<class_6880<class_4158>> types, class_1923 chunk, class_4155 occupancy) {
        return IntStream.range(field_27240.method_32891(), field_27240.method_31597())
                .boxed()
                .map(y -> method_19294(class_4076.method_18685(chunk.field_9181, y, chunk.field_9180)))
                .filter(Optional::isPresent)
                .flatMap(section -> section.get().method_19150(types, occupancy));
    }

    /** The records in the square of that radius round the spot. */
    public Stream<class_4156> method_22383(Predicate<class_6880<class_4158>> types, class_2338 center, int radius,
            class_4155 occupancy) {
        int chunks = Math.floorDiv(radius, 16) + 1;
        return class_1923.method_19280(new class_1923(center), chunks)
                .flatMap(chunk -> method_19123(types, chunk, occupancy))
                .filter(record -> {
                    class_2338 pos = record.method_19141();
                    return Math.abs(pos.method_10263() - center.method_10263()) <= radius
                            && Math.abs(pos.method_10260() - center.method_10260()) <= radius;
                });
    }

    /** The records within that distance of the spot. */
    public Stream<class_4156> method_19125(Predicate<class_6880<class_4158>> types, class_2338 center, int radius,
            class_4155 occupancy) {
        long limit = (long) radius * radius;
        return method_22383(types, center, radius, occupancy).filter(record -> {
            class_2338 pos = record.method_19141();
            long dx = pos.method_10263() - center.method_10263();
            long dy = pos.method_10264() - center.method_10264();
            long dz = pos.method_10260() - center.method_10260();
            return dx * dx + dy * dy + dz * dz <= limit;
        });
    }

    /** Takes a ticket of the first matching point with one free within radius; gives its position. */
    public Optional<class_2338> method_19126(Predicate<class_6880<class_4158>> kind,
            BiPredicate<class_6880<class_4158>, class_2338> at, class_2338 center, int radius) {
        return method_19125(kind, center, radius, class_4155.field_18487)
                .filter(record -> at.test(record.method_19142(), record.method_19141()))
                .findFirst()
                .map(record -> {
                    record.method_19137();
                    return record.method_19141();
                });
    }

    /** Reads the points of interest of a loaded section from its blocks: no vanilla kinds are kept, so none are added. */
    public void method_19510(class_4076 pos, class_2826 section) {
    }

    // which records a query wants by their tickets (PoiManager.Occupancy)
    public enum class_4155 {
        field_18487(class_4156::method_19139),
        field_18488(class_4156::method_19140),
        field_18489(record -> true);

        private final Predicate<? super class_4156> field_18490;

        class_4155(Predicate<? super class_4156> test) {
            this.field_18490 = test;
        }

        public Predicate<? super class_4156> method_19135() {
            return field_18490;
        }
    }
}
