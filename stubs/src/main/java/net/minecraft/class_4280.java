// Stand-in for Minecraft's AlwaysSelectedEntryListWidget (intermediary class_4280): a list of entries, one selected, with a scroll offset; drawing does nothing.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_4280<E extends class_4280.class_4281<E>> extends class_339 {
    protected final class_310 field_22740;
    protected final int field_22741;
    private final List<E> children = new ArrayList<>();
    private E selected;
    private double scrollAmount;

    public class_4280(class_310 client, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, class_2561.method_43473());
        this.field_22740 = client;
        this.field_22741 = itemHeight;
    }

    public List<E> method_25396() {
        return children;
    }

    protected int method_25321(E entry) {
        children.add(entry);
        return children.size() - 1;
    }

    public E method_25334() {
        return selected;
    }

    public void method_25313(E entry) {
        this.selected = entry;
    }

    public E method_25336() {
        return selected;
    }

    public class_364 method_25399() {
        return selected;
    }

    /** Scrolls so that the entry sits in the middle of the list. */
    protected void method_25324(E entry) {
        int index = children.indexOf(entry);
        // The scroll is only kept from going below 0; Minecraft also caps it at the list's
        // maximum.
        scrollAmount = Math.max(0, index * field_22741 + field_22741 / 2 - method_25364() / 2);
    }

    public int method_25322() {
        return 220;
    }

    /** A click on a row selects its entry and passes the click to it. */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (!method_25405(mouseX, mouseY)) {
            return false;
        }
        // Minecraft also checks the click's x against the row width and allows for the list's top
        // padding.
        int row = (int) ((mouseY - method_46427() + scrollAmount) / field_22741);
        if (row < 0 || row >= children.size()) {
            return false;
        }
        E entry = children.get(row);
        method_25313(entry);
        entry.method_25402(mouseX, mouseY, button);
        return true;
    }

    /** One row of the list. */
    public abstract static class class_4281<E extends class_4281<E>> implements class_364 {
        private boolean focused;

        public abstract void method_25343(class_332 context, int index, int y, int x, int entryWidth,
                int entryHeight, int mouseX, int mouseY, boolean hovered, float tickDelta);

        public abstract class_2561 method_37006();

        @Override
        public void method_25365(boolean focused) {
            this.focused = focused;
        }

        @Override
        public boolean method_25370() {
            return focused;
        }
    }
}
