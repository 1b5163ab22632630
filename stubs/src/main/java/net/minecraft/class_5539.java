// Stand-in for Minecraft's height limits (intermediary class_5539): a bottom Y and a height, and the section arithmetic on them.
package net.minecraft;

public interface class_5539 {
    int method_31605();

    int method_31607();

    default int method_31600() {
        return method_31607() + method_31605();
    }

    default int method_32890() {
        return method_31597() - method_32891();
    }

    default int method_32891() {
        return method_31607() >> 4;
    }

    default int method_31597() {
        return (method_31600() - 1 >> 4) + 1;
    }

    default boolean method_31606(class_2338 pos) {
        return method_31601(pos.method_10264());
    }

    default boolean method_31601(int y) {
        return y < method_31607() || y >= method_31600();
    }

    default int method_31602(int y) {
        return method_31603(y >> 4);
    }

    default int method_31603(int sectionY) {
        return sectionY - method_32891();
    }

    default int method_31604(int index) {
        return index + method_32891();
    }

    static class_5539 method_39034(int bottomY, int height) {
        return new class_5539() {
            @Override
            public int method_31605() {
                return height;
            }

            @Override
            public int method_31607() {
                return bottomY;
            }
        };
    }
}
