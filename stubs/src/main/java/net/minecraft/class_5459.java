// Stand-in for Minecraft's portal frame search (intermediary class_5459): the largest rectangle of matching blocks round a spot.
package net.minecraft;

import java.util.function.Predicate;

public final class class_5459 {
    private class_5459() {
    }

    /** Grows along the primary axis both ways, then along the secondary while every column of the row still matches. */
    public static class_5460 method_30574(class_2338 center, class_2350.class_2351 primary, int primaryMax,
            class_2350.class_2351 secondary, int secondaryMax, Predicate<class_2338> matches) {
        class_2350 back = negative(primary);
        class_2350 up = positive(secondary);
        int below = 0;
        while (below < primaryMax && matches.test(center.method_10079(back, below + 1))) below++;
        int above = 0;
        while (below + above + 1 < primaryMax && matches.test(center.method_10079(back.method_10153(), above + 1))) above++;
        class_2338 start = center.method_10079(back, below);
        int width = below + above + 1;
        int height = 0;
        outer:
        while (height < secondaryMax) {
            for (int i = 0; i < width; i++) {
                if (!matches.test(start.method_10079(back.method_10153(), i).method_10079(up, height))) break outer;
            }
            height++;
        }
        return new class_5460(start, width, height);
    }

    private static class_2350 negative(class_2350.class_2351 axis) {
        return axis == class_2350.class_2351.field_11048 ? class_2350.field_11039
                : axis == class_2350.class_2351.field_11052 ? class_2350.field_11033 : class_2350.field_11043;
    }

    private static class_2350 positive(class_2350.class_2351 axis) {
        return negative(axis).method_10153();
    }

    // a found rectangle (BlockLocating.Rectangle)
    public static class class_5460 {
        public final class_2338 field_25936;
        public final int field_25937;
        public final int field_25938;

        public class_5460(class_2338 lowerLeft, int width, int height) {
            this.field_25936 = lowerLeft;
            this.field_25937 = width;
            this.field_25938 = height;
        }
    }
}
