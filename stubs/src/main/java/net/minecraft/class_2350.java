// Stand-in for Minecraft's direction (intermediary class_2350): the six directions with their unit offsets.
package net.minecraft;

import java.util.Iterator;
import java.util.List;

public enum class_2350 implements class_3542 {
    field_11033(0, -1, 0, -1, "down"),
    field_11036(0, 1, 0, -1, "up"),
    field_11043(0, 0, -1, 2, "north"),
    field_11035(0, 0, 1, 0, "south"),
    field_11039(-1, 0, 0, 1, "west"),
    field_11034(1, 0, 0, 3, "east");

    private static final class_2350[] HORIZONTAL = {field_11035, field_11039, field_11043, field_11034};

    private final int dx;
    private final int dy;
    private final int dz;
    private final int horizontal;
    private final String id;

    class_2350(int dx, int dy, int dz, int horizontal, String id) {
        this.id = id;
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
        this.horizontal = horizontal;
    }

    public static class_2350 method_10139(int horizontal) {
        return HORIZONTAL[Math.floorMod(horizontal, 4)];
    }

    public int method_10148() {
        return dx;
    }

    public int method_10164() {
        return dy;
    }

    public int method_10165() {
        return dz;
    }

    public int method_10146() {
        return ordinal();
    }

    public int method_10161() {
        return horizontal;
    }

    public class_2350 method_10153() {
        return values()[ordinal() ^ 1];
    }

    /** The horizontal direction a quarter turn clockwise (seen from above). */
    public class_2350 method_10170() {
        return switch (this) {
            case field_11043 -> field_11034;
            case field_11034 -> field_11035;
            case field_11035 -> field_11039;
            case field_11039 -> field_11043;
            // The message shows the constant name, such as field_11036, since this stub leaves
            // toString alone, while Minecraft's Direction prints its id, such as up.
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    public class_2351 method_10166() {
        return dx != 0 ? class_2351.field_11048 : dy != 0 ? class_2351.field_11052 : class_2351.field_11051;
    }

    public String method_10151() {
        return id;
    }

    @Override
    public String method_15434() {
        return id;
    }

    // an axis (Direction.Axis)
    public enum class_2351 implements class_3542 {
        field_11048,
        field_11052,
        field_11051;

        /**
         * Axis keeps Java's default toString here, giving the constant name, while Minecraft's
         * Axis prints x, y or z.
         */
        @Override
        public String method_15434() {
            return this == field_11048 ? "x" : this == field_11052 ? "y" : "z";
        }

    }

    // a direction along an axis (Direction.AxisDirection)
    public enum class_2352 {
        field_11056(1),
        field_11060(-1);

        private final int step;

        class_2352(int step) {
            this.step = step;
        }

        public int method_10181() {
            return step;
        }
    }

    // a plane of directions (Direction.Type)
    public enum class_2353 implements Iterable<class_2350> {
        field_11062(List.of(field_11043, field_11034, field_11035, field_11039)),
        field_11064(List.of(field_11036, field_11033));

        private final List<class_2350> directions;

        class_2353(List<class_2350> directions) {
            this.directions = directions;
        }

        @Override
        public Iterator<class_2350> iterator() {
            return directions.iterator();
        }
    }
}
