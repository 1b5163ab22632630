// Stand-in for Minecraft's Screen (intermediary class_437): a title, a size, the client and the widgets added; drawing does nothing.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;

public class class_437 implements class_364, class_4068 {
    protected final class_2561 field_22785;
    protected class_310 field_22787;
    protected class_327 field_22793;
    public int field_22789;
    public int field_22790;
    private final List<class_364> children = new ArrayList<>();
    private final List<class_4068> drawables = new ArrayList<>();
    private boolean focused;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    /** Opens the screen at a size: the client's screen setup, as {@code class_310.method_1507} does it. */
    public final void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        children.clear();
        drawables.clear();
        method_25426();
        // Fabric API's hook after a screen's init (its screen mixin, done here): listeners see the
        // screen's widgets in its button list, and widgets they add there join the screen.
        List<class_339> buttons = Screens.getButtons(this);
        buttons.clear();
        for (class_364 child : children) {
            if (child instanceof class_339 widget) {
                buttons.add(widget);
            }
        }
        ScreenEvents.AFTER_INIT.invoker().afterInit(client, this, width, height);
        for (class_339 widget : List.copyOf(buttons)) {
            if (!children.contains(widget)) {
                children.add(widget);
                drawables.add(widget);
            }
        }
    }

    protected void method_25426() {
    }

    public class_2561 method_25440() {
        return field_22785;
    }

    public void method_25432() {
    }

    public boolean method_25421() {
        return true;
    }

    public boolean method_25422() {
        return true;
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }

    public List<? extends class_364> method_25396() {
        return children;
    }

    protected <T extends class_364 & class_4068> T method_37063(T widget) {
        drawables.add(widget);
        children.add(widget);
        return widget;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_25420(context, mouseX, mouseY, delta);
        for (class_4068 drawable : drawables) {
            drawable.method_25394(context, mouseX, mouseY, delta);
        }
    }

    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Unlike Minecraft, the child that takes the click is not focused and no drag begins.
        for (class_364 child : children) {
            if (child.method_25402(mouseX, mouseY, button)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        for (class_364 child : children) {
            if (child.method_25406(mouseX, mouseY, button)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // Every child is offered the drag; Minecraft gives it only to the focused child while
        // dragging with the left button.
        for (class_364 child : children) {
            if (child.method_25403(mouseX, mouseY, button, deltaX, deltaY)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        for (class_364 child : children) {
            if (child.method_25401(mouseX, mouseY, horizontal, vertical)) {
                return true;
            }
        }
        return false;
    }

    /** Escape (256) closes the screen when it allows it; other keys go to the children. */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && method_25422()) {
            method_25419();
            return true;
        }
        // Every child is offered the key in turn; Minecraft sends keys only to the focused child
        // and moves focus with Tab and the arrows.
        for (class_364 child : children) {
            if (child.method_25404(keyCode, scanCode, modifiers)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        // Minecraft gives typed characters only to the focused child.
        for (class_364 child : children) {
            if (child.method_25400(chr, modifiers)) {
                return true;
            }
        }
        return false;
    }

    /** The child that gets the keys (null for none). */
    public void method_25395(class_364 focused) {
        // Only the children's flags change; no focused child is recorded or used for routing
        // input.
        for (class_364 child : children) {
            child.method_25365(child == focused);
        }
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
