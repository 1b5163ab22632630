// Stand-in for Minecraft's block (intermediary class_2248): an id, its properties, a few plain traits and its interned states.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class class_2248 implements class_1935 {
    /** Every block state by raw id, in the order states were made. */
    public static final class_2361<class_2680> field_10651 = new class_2361<>(4096);

    /** Plain traits standing in for the vanilla block settings. */
    public enum Kind {
        AIR, SOLID, LEAVES, PLANT, WATER, LAVA, SNOW_LAYER
    }

    private final Kind kind;
    private final int luminance;
    private final List<class_2769<?>> properties;
    private final Map<Map<class_2769<?>, Comparable<?>>, class_2680> states = new HashMap<>();
    private final class_2680 defaultState;
    private final class_2689 stateManager;

    public class_2248(String id, Kind kind, int luminance, Object... propertiesAndDefaults) {
        this.kind = kind;
        this.luminance = luminance;
        List<class_2769<?>> props = new ArrayList<>();
        Map<class_2769<?>, Comparable<?>> defaults = new LinkedHashMap<>();
        for (int i = 0; i + 1 < propertiesAndDefaults.length; i += 2) {
            class_2769<?> property = (class_2769<?>) propertiesAndDefaults[i];
            props.add(property);
            defaults.put(property, (Comparable<?>) propertiesAndDefaults[i + 1]);
        }
        this.properties = List.copyOf(props);
        this.stateManager = new class_2689(this, properties);
        this.defaultState = state(defaults);
        // The block registers itself under its id when built; the game's block constructor
        // registers nothing, and blocks are added to the registry separately.
        class_7923.field_41175.register(class_2960.method_60656(id), this);
    }

    /** The one state of this block with exactly these property values. */
    class_2680 state(Map<class_2769<?>, Comparable<?>> values) {
        Map<class_2769<?>, Comparable<?>> key = Map.copyOf(values);
        synchronized (states) {
            class_2680 state = states.get(key);
            if (state == null) {
                state = new class_2680(this, key);
                states.put(key, state);
                field_10651.method_10205(state);
            }
            return state;
        }
    }

    public Kind kind() {
        return kind;
    }

    public int luminance() {
        return luminance;
    }

    public List<class_2769<?>> properties() {
        return properties;
    }

    public final class_2680 method_9564() {
        return defaultState;
    }

    public class_2689 method_9595() {
        return stateManager;
    }

    public static int method_9507(class_2680 state) {
        return state == null ? 0 : Math.max(0, field_10651.method_10206(state));
    }

    public static class_2680 method_9531(int id) {
        class_2680 state = field_10651.method_10200(id);
        return state == null ? class_2246.field_10124.method_9564() : state;
    }

    /** Settles a state against its neighbours: the stand-in keeps it as it is. */
    public static class_2680 method_9510(class_2680 state, class_1936 level, class_2338 pos) {
        return state;
    }

    /** Whether a shape fully covers the given face. */
    /** Whether a block's face toward a neighbour is drawn: unless the neighbour is an opaque cube (client addition). */
    public static boolean method_9607(class_2680 state, class_1922 world, class_2338 pos, class_2350 side,
            class_2338 otherPos) {
        return !world.method_8320(otherPos).method_26225();
    }

    /**
     * The side is ignored and any full shape counts; the game tests only the shape's face on that
     * side.
     */
    public static boolean method_9501(class_265 shape, class_2350 side) {
        return shape.isFull();
    }

    @Override
    public class_1792 method_8389() {
        // Looks for an item under the block's own id; the game reads its block-to-item map
        // instead.
        class_1792 item = class_7923.field_41178.method_10223(class_7923.field_41175.method_10221(this));
        return item.block() == this ? item : class_1802.field_8162;
    }

    public String method_9539() {
        return "block." + class_7923.field_41175.method_10221(this).method_12836() + "."
                + class_7923.field_41175.method_10221(this).method_12832().replace('/', '.');
    }

    @Override
    public String toString() {
        return "Block{" + class_7923.field_41175.method_10221(this) + "}";
    }
}
