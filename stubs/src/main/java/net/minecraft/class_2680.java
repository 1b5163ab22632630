// Stand-in for Minecraft's block state (intermediary class_2680): a block with property values; states are interned per block, so == compares them.
package net.minecraft;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

public class class_2680 {
    /** {Name: "ns:path", Properties: {name: value}}, as the game writes block states. */
    public static final Codec<class_2680> field_24734 = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(class_2680 state, DynamicOps<T> ops, T prefix) {
            Map<T, T> map = new LinkedHashMap<>();
            map.put(ops.createString("Name"), ops.createString(class_7923.field_41175.method_10221(state.block).toString()));
            if (!state.values.isEmpty()) {
                Map<T, T> properties = new LinkedHashMap<>();
                new TreeMap<>(named(state)).forEach((k, v) -> properties.put(ops.createString(k), ops.createString(v)));
                map.put(ops.createString("Properties"), ops.createMap(properties));
            }
            return DataResult.success(ops.createMap(map));
        }

        @Override
        public <T> DataResult<Pair<class_2680, T>> decode(DynamicOps<T> ops, T input) {
            Map<String, T> fields = new HashMap<>();
            ops.getMapValues(input).result().ifPresent(s -> s.forEach(p ->
                    fields.put(ops.getStringValue(p.getFirst()).result().orElse(""), p.getSecond())));
            String name = fields.containsKey("Name") ? ops.getStringValue(fields.get("Name")).result().orElse("") : "";
            class_2960 id = class_2960.method_12829(name);
            if (id == null || !class_7923.field_41175.method_10250(id)) {
                return DataResult.error(() -> "Unknown block: " + name);
            }
            class_2680 state = class_7923.field_41175.method_10223(id).method_9564();
            if (fields.containsKey("Properties")) {
                Map<String, String> wanted = new HashMap<>();
                ops.getMapValues(fields.get("Properties")).result().ifPresent(s -> s.forEach(p -> wanted.put(
                        ops.getStringValue(p.getFirst()).result().orElse(""),
                        ops.getStringValue(p.getSecond()).result().orElse(""))));
                for (class_2769<?> property : state.block.properties()) {
                    String value = wanted.get(property.method_11899());
                    if (value != null) state = withNamed(state, property, value);
                }
            }
            return DataResult.success(Pair.of(state, input));
        }
    };

    private static <T extends Comparable<T>> class_2680 withNamed(class_2680 state, class_2769<T> property, String value) {
        return property.method_11900(value).map(v -> state.method_11657(property, v)).orElse(state);
    }

    private static Map<String, String> named(class_2680 state) {
        Map<String, String> named = new HashMap<>();
        state.values.forEach((p, v) -> named.put(p.method_11899(), p.nameOf(v)));
        return named;
    }
    private final class_2248 block;
    private final Map<class_2769<?>, Comparable<?>> values;

    class_2680(class_2248 block, Map<class_2769<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public class_2248 method_26204() {
        return block;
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

    public boolean method_26164(class_6862<class_2248> tag) {
        return class_7923.field_41175.holderOf(block).map(h -> h.method_40220(tag)).orElse(false);
    }

    public boolean method_27852(class_2248 other) {
        return block == other;
    }

    /** Whether this is a liquid block's state (water, lava). */
    public boolean method_51176() {
        return method_26204() instanceof class_2404;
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

    /**
     * Gives a full cube for solid blocks and leaves and an empty shape for everything else,
     * ignoring the world and position. In Minecraft the shape depends on the block, so slabs,
     * stairs and fences have partial shapes.
     */
    public class_265 method_26220(class_1922 level, class_2338 pos) {
        return method_51367() ? class_265.FULL : class_265.EMPTY;
    }

    /** Whether light passes (not an opaque cube). */
    public boolean method_26167(class_1922 world, class_2338 pos) {
        return !method_26225();
    }

    /** Whether the given side is a full solid square. */
    public boolean method_26206(class_1922 world, class_2338 pos, class_2350 side) {
        // Ignores the world, position and side. Minecraft tests that face of the block's shape, so
        // a block that is not a full cube can still have a full face there.
        return method_26225();
    }

    /** Whether an entity can stand on that face: the face is sturdy. */
    public boolean method_26169(class_1922 world, class_2338 pos, class_1297 entity, class_2350 side) {
        return method_26206(world, pos, side);
    }

    /** Whether the state may stand at a spot: the stand-in has no placement rules. */
    public boolean method_26184(class_4538 world, class_2338 pos) {
        return true;
    }

    public boolean method_26229() {
        return block.kind() == class_2248.Kind.LEAVES || block.kind() == class_2248.Kind.SNOW_LAYER
                || block instanceof class_3830 || block == class_2246.field_10219;
    }

    public boolean method_26221() {
        return false;
    }

    public boolean method_31709() {
        return block instanceof class_2343;
    }

    /** The ticker for a block entity of this state: no vanilla block entity ticks in the stand-in. */
    public <T extends class_2586> class_5558<T> method_31708(class_1937 world, class_2591<T> type) {
        return null;
    }

    /** Vanilla block reactions (placement, removal, neighbour updates, random ticks): not rebuilt, they do nothing. */
    public void method_26182(class_1937 world, class_2338 pos, class_2680 old, boolean moved) {
    }

    public void method_26197(class_1937 world, class_2338 pos, class_2680 replacement, boolean moved) {
    }

    public void method_26183(class_1936 world, class_2338 pos, int flags, int depth) {
    }

    public void method_26198(class_1936 world, class_2338 pos, int flags, int depth) {
    }

    public void method_26199(class_3218 world, class_2338 pos, class_5819 random) {
    }

    /** The state turned: facing properties turn, and X and Z axes swap on quarter turns. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public class_2680 method_26186(class_2470 rotation) {
        // Minecraft hands rotation to the block, whose default leaves the state unchanged. Here
        // every property holding a direction or a horizontal axis turns, whatever the block.
        Map<class_2769<?>, Comparable<?>> turned = new HashMap<>(values);
        values.forEach((property, value) -> {
            Comparable<?> next = value;
            if (value instanceof class_2350 d) next = rotation.method_10503(d);
            else if (value instanceof class_2350.class_2351 axis && axis != class_2350.class_2351.field_11052
                    && (rotation == class_2470.field_11463 || rotation == class_2470.field_11465)) {
                next = axis == class_2350.class_2351.field_11048 ? class_2350.class_2351.field_11051 : class_2350.class_2351.field_11048;
            }
            if (((java.util.Collection) property.method_11898()).contains(next)) turned.put(property, next);
        });
        return block.state(turned);
    }

    /** How the block draws: air is invisible, the rest a model (client addition). */
    public class_2464 method_26217() {
        return method_26215() ? class_2464.field_11455 : class_2464.field_11458;
    }

    /** Whether the block is a full opaque cube (client addition). */
    public boolean method_26216(class_1922 world, class_2338 pos) {
        return method_26225();
    }

    /** The seed of the block's model variant at a position, vanilla's position hash (client addition). */
    public long method_26190(class_2338 pos) {
        long hash = (long) (pos.method_10263() * 3129871) ^ (long) pos.method_10260() * 116129781L ^ (long) pos.method_10264();
        hash = hash * hash * 42317861L + hash * 11L;
        return hash >> 16;
    }

    /** The block's sounds, by its kind (client addition). */
    public class_2498 method_26231() {
        // Three sound groups chosen by kind replace the per-block sound groups Minecraft gives.
        return switch (block.kind()) {
            case LEAVES, PLANT -> class_2498.field_11535;
            case SNOW_LAYER -> class_2498.field_11548;
            default -> class_2498.field_11544;
        };
    }

    /** How much light the block takes: all for an opaque cube, one for leaves and water, none otherwise. */
    public int method_26193(class_1922 world, class_2338 pos) {
        if (method_26225()) return 15;
        return block.kind() == class_2248.Kind.LEAVES || block.kind() == class_2248.Kind.WATER ? 1 : 0;
    }

    public class_3620 method_26205(class_1922 world, class_2338 pos) {
        return class_3620.of(this);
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
