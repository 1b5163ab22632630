// Stand-in for Minecraft's SliderWidget (intermediary class_357): a value in 0..1 set by clicks, drags and arrow keys; drawing does nothing.
package net.minecraft;

public abstract class class_357 extends class_339 {
    protected double field_22753;

    protected class_357(int x, int y, int width, int height, class_2561 message, double value) {
        super(x, y, width, height, message);
        this.field_22753 = value;
    }

    protected abstract void method_25346();

    protected abstract void method_25344();

    private void setValue(double value) {
        double old = field_22753;
        field_22753 = Math.clamp(value, 0.0, 1.0);
        if (old != field_22753) {
            method_25344();
        }
        method_25346();
    }

    private void setFromMouse(double mouseX) {
        setValue((mouseX - (method_46426() + 4)) / (double) (method_25368() - 8));
    }

    @Override
    public void method_25348(double mouseX, double mouseY) {
        setFromMouse(mouseX);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (button != 0 || !method_25370()) {
            return false;
        }
        setFromMouse(mouseX);
        return true;
    }

    /** Left and right arrows (263, 262) step by one pixel's worth. */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Arrows always step here; Minecraft's slider steps only after Enter or Space turns its
        // keyboard mode on, and those keys toggle that mode.
        if (keyCode == 263 || keyCode == 262) {
            float step = keyCode == 263 ? -1.0F : 1.0F;
            setValue(field_22753 + step / (method_25368() - 8));
            return true;
        }
        return false;
    }
}
