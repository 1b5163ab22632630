// Stand-in for Minecraft's ButtonWidget (intermediary class_4185): runs its action when pressed; drawing does nothing.
package net.minecraft;

public class class_4185 extends class_339 {
    protected final class_4241 field_22767;

    protected class_4185(int x, int y, int width, int height, class_2561 message, class_4241 onPress) {
        super(x, y, width, height, message);
        this.field_22767 = onPress;
    }

    public static class_7840 method_46430(class_2561 message, class_4241 onPress) {
        return new class_7840(message, onPress);
    }

    public void method_25306() {
        field_22767.onPress(this);
    }

    @Override
    public void method_25348(double mouseX, double mouseY) {
        method_25306();
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Unlike Minecraft's button, this also needs focus and plays no click sound.
        if (!field_22763 || !field_22764 || !method_25370()) {
            return false;
        }
        if (keyCode == 257 || keyCode == 32 || keyCode == 335) {
            method_25306();
            return true;
        }
        return false;
    }

    /** What a press does. */
    @FunctionalInterface
    public interface class_4241 {
        void onPress(class_4185 button);
    }

    /** Builds a button: message, action, box and tooltip. */
    public static class class_7840 {
        private final class_2561 message;
        private final class_4241 onPress;
        private class_7919 tooltip;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        public class_7840(class_2561 message, class_4241 onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public class_7840 method_46434(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public class_7840 method_46436(class_7919 tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public class_4185 method_46431() {
            class_4185 button = new class_4185(x, y, width, height, message, onPress);
            button.method_47400(tooltip);
            return button;
        }
    }
}
