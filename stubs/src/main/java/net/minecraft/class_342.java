// Stand-in for Minecraft's TextFieldWidget (intermediary class_342): keeps its text, length limit and placeholder, tells its listener of changes; drawing does nothing.
package net.minecraft;

import java.util.function.Consumer;

public class class_342 extends class_339 {
    private String text = "";
    private int maxLength = 32;
    private class_2561 placeholder;
    private Consumer<String> changedListener;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    public String method_1882() {
        return text;
    }

    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (changedListener != null) {
            changedListener.accept(this.text);
        }
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) {
            method_1852(text);
        }
    }

    public void method_1863(Consumer<String> listener) {
        this.changedListener = listener;
    }

    public void method_47404(class_2561 placeholder) {
        this.placeholder = placeholder;
    }

    /** Typed characters append while the field has the focus. */
    @Override
    public boolean method_25400(char chr, int modifiers) {
        // Characters always go on the end, since this stub keeps no cursor or selection, unlike
        // Minecraft's field, which inserts at the cursor.
        if (!method_25370() || !field_22763 || chr < ' ' || chr == 127) {
            return false;
        }
        if (text.length() < maxLength) {
            method_1852(text + chr);
        }
        return true;
    }

    /** Backspace (259) removes the last character while the field has the focus. */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!method_25370() || !field_22763) {
            return false;
        }
        // Only backspace is handled here; Minecraft's field also takes delete, the arrows, home,
        // end, and the copy, cut, paste and select-all shortcuts.
        if (keyCode == 259 && !text.isEmpty()) {
            method_1852(text.substring(0, text.length() - 1));
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        boolean inside = method_25405(mouseX, mouseY);
        method_25365(inside);
        return inside;
    }
}
