// Stand-in for Minecraft's block state (intermediary class_2680): a block with property values; states are interned per block, so == compares them.
package net.minecraft;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

public class class_2680 {
    private final class_2248 block;
    private final Map<class_2769<?>, Comparable<?>> values;

    class_2680(class_2248 block, Map<class_2769<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public class_2248 method_26204() {
        return block;
    }

    public Map<class_2769<?>, Comparable<?>> method_11656() {
        return values;
    }

    public Collection<class_2769<?>> method_28501() {
        return values.keySet();
    }

    public boolean method_28498(class_2769<?> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T method_11654(class_2769<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        }
        return property.method_11902().cast(value);
    }

    public <T extends Comparable<T>> Optional<T> method_28500(class_2769<T> property) {
        Comparable<?> value = values.get(property);
        return value == null ? Optional.empty() : Optional.of(property.method_11902().cast(value));
    }

    public <T extends Comparable<T>, V extends T> class_2680 method_11657(class_2769<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        }
        if (value.equals(values.get(property))) return this;
        Map<class_2769<?>, Comparable<?>> changed = new HashMap<>(values);
        changed.put(property, value);
        return block.state(changed);
    }

    public boolean method_27852(class_2248 other) {
        return block == other;
    }

    public boolean method_26215() {
        return block.kind() == class_2248.Kind.AIR;
    }

    /** Whether another block may replace this one in place (air, plants, fluids, snow layers). */
    public boolean method_45474() {
        class_2248.Kind kind = block.kind();
        return kind == class_2248.Kind.AIR || kind == class_2248.Kind.PLANT || kind == class_2248.Kind.WATER
                || kind == class_2248.Kind.LAVA || kind == class_2248.Kind.SNOW_LAYER;
    }

    /** Whether the block is solid (solid blocks and leaves). */
    public boolean method_51366() {
        return block.kind() == class_2248.Kind.SOLID || block.kind() == class_2248.Kind.LEAVES;
    }

    /** Whether the block blocks movement. */
    public boolean method_51367() {
        return method_51366();
    }

    /** Whether the block is a full opaque cube. */
    public boolean method_26225() {
        return block.kind() == class_2248.Kind.SOLID;
    }

    public int method_26213() {
        return block.luminance();
    }

    public class_3610 method_26227() {
        if (block.kind() == class_2248.Kind.WATER) return class_3612.field_15910.method_15785();
        if (block.kind() == class_2248.Kind.LAVA) return class_3612.field_15908.method_15785();
        if (values.get(class_2741.field_12508) == Boolean.TRUE) return class_3612.field_15910.method_15785();
        return class_3612.field_15906.method_15785();
    }

    public class_265 method_26220(class_1922 level, class_2338 pos) {
        return method_51367() ? class_265.FULL : class_265.EMPTY;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder(String.valueOf(class_7923.field_41175.method_10221(block)));
        if (!values.isEmpty()) {
            Map<String, String> named = new TreeMap<>();
            values.forEach((p, v) -> named.put(p.method_11899(), p.nameOf(v)));
            out.append(named.toString().replace(" ", ""));
        }
        return out.toString();
    }
}
