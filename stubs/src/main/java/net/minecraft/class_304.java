// Stand-in for Minecraft's KeyBinding (intermediary class_304): a named key with a category; presses are counted and drained.
package net.minecraft;

public class class_304 {
    private final String translationKey;
    private final class_3675.class_306 defaultKey;
    private final String category;
    private boolean pressed;
    private int timesPressed;

    public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
        this.translationKey = translationKey;
        this.defaultKey = type.method_1447(code);
        this.category = category;
    }

    /** Host: the key it is bound to by default. */
    public class_3675.class_306 defaultKey() {
        return defaultKey;
    }

    /** Host: the key went down or up; each press counts once. */
    public void method_23481(boolean pressed) {
        // This stub counts a press on each change from up to down; in the game, setting the
        // pressed state does not count presses, which are counted on their own.
        if (pressed && !this.pressed) {
            timesPressed++;
        }
        this.pressed = pressed;
    }

    public boolean method_1434() {
        return pressed;
    }

    /** Takes one counted press, if any. */
    public boolean method_1436() {
        if (timesPressed == 0) {
            return false;
        }
        timesPressed--;
        return true;
    }
}
