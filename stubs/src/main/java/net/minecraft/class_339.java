// Stand-in for Minecraft's ClickableWidget (intermediary class_339): a box, a message, active and visible flags and a tooltip; drawing does nothing.
package net.minecraft;

public abstract class class_339 implements class_364, class_4068 {
    private int field_22760;
    private int field_22761;
    protected int field_22758;
    protected int field_22759;
    private class_2561 field_22757;
    public boolean field_22763 = true;
    public boolean field_22764 = true;
    private boolean focused;
    private class_7919 tooltip;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.field_22760 = x;
        this.field_22761 = y;
        this.field_22758 = width;
        this.field_22759 = height;
        this.field_22757 = message;
    }

    public int method_46426() {
        return field_22760;
    }

    public int method_46427() {
        return field_22761;
    }

    public void method_46421(int x) {
        this.field_22760 = x;
    }

    public void method_46419(int y) {
        this.field_22761 = y;
    }

    public int method_25368() {
        return field_22758;
    }

    public int method_25364() {
        return field_22759;
    }

    public void method_25358(int width) {
        this.field_22758 = width;
    }

    public void method_25355(class_2561 message) {
        this.field_22757 = message;
    }

    public class_2561 method_25369() {
        return field_22757;
    }

    public void method_47400(class_7919 tooltip) {
        this.tooltip = tooltip;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
    }

    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        return field_22763 && field_22764 && mouseX >= field_22760 && mouseY >= field_22761
                && mouseX < field_22760 + field_22758 && mouseY < field_22761 + field_22759;
    }

    /** A left click inside an active, visible widget runs {@code method_25348}. */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (button != 0 || !method_25405(mouseX, mouseY)) {
            return false;
        }
        // No click sound plays here, unlike Minecraft, which plays the button sound before the
        // click action.
        method_25348(mouseX, mouseY);
        return true;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (button != 0) {
            return false;
        }
        method_25357(mouseX, mouseY);
        return true;
    }

    public void method_25348(double mouseX, double mouseY) {
    }

    public void method_25357(double mouseX, double mouseY) {
    }

    @Override
    public void method_25365(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean method_25370() {
        return focused;
    }
}
