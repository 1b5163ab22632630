// Stand-in for Minecraft's block entity (intermediary class_2586): a type, position, cached state and world, saved with its
// id and position plus what a subclass writes.
package net.minecraft;

public abstract class class_2586 {
    private final class_2591<?> type;
    private final class_2338 pos;
    private class_2680 cachedState;
    private class_1937 world;
    private boolean removed;

    protected class_2586(class_2591<?> type, class_2338 pos, class_2680 state) {
        this.type = type;
        this.pos = pos.method_10062();
        this.cachedState = state;
    }

    public class_2591<?> method_11017() {
        return type;
    }

    public class_2338 method_11016() {
        return pos;
    }

    public class_2680 method_11010() {
        return cachedState;
    }

    public void method_31664(class_2680 state) {
        this.cachedState = state;
    }

    public class_1937 method_10997() {
        return world;
    }

    public void method_31662(class_1937 world) {
        this.world = world;
    }

    public boolean method_11002() {
        return world != null;
    }

    public boolean method_11015() {
        return removed;
    }

    public void method_11012() {
        removed = true;
    }

    public void method_10996() {
        removed = false;
    }

    public boolean method_61176(class_2680 state) {
        return type.method_20526(state);
    }

    /** What a subclass saves besides id and position. */
    protected void method_11007(class_2487 tag, class_7225.class_7874 registries) {
    }

    /** What a subclass reads back. */
    protected void method_11014(class_2487 tag, class_7225.class_7874 registries) {
    }

    public final void method_58690(class_2487 tag, class_7225.class_7874 registries) {
        method_11014(tag, registries);
    }

    public final class_2487 method_38242(class_7225.class_7874 registries) {
        class_2487 tag = new class_2487();
        method_11007(tag, registries);
        tag.method_10582("id", class_2591.method_11033(type).toString());
        tag.method_10569("x", pos.method_10263());
        tag.method_10569("y", pos.method_10264());
        tag.method_10569("z", pos.method_10260());
        return tag;
    }

    public static class_2338 method_38239(class_2487 tag) {
        return new class_2338(tag.method_10550("x"), tag.method_10550("y"), tag.method_10550("z"));
    }

    /** Makes the block entity a saved tag describes, for a state at a position (null when the id or state does not fit). */
    public static class_2586 method_11005(class_2338 pos, class_2680 state, class_2487 tag, class_7225.class_7874 registries) {
        class_2591<?> type = class_7923.field_41181.method_10223(class_2960.method_12829(tag.method_10558("id")));
        if (type == null || !type.method_20526(state)) return null;
        class_2586 entity = type.method_11032(pos, state);
        entity.method_58690(tag, registries);
        return entity;
    }

    /** The data a client gets with its chunk: what is saved. */
    public class_2487 method_16887(class_7225.class_7874 registries) {
        // A client gets the whole saved tag here, with its id and position, whereas Minecraft's
        // default sends an empty tag and only subclasses that override it send data.
        return method_38242(registries);
    }
}
