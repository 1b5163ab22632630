// Stand-in for Minecraft's integer provider (intermediary class_6017): a constant or a uniform range; its codec reads a bare
// number or {"type": "minecraft:constant"|"minecraft:uniform", ...}.
package net.minecraft;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.HashMap;
import java.util.Map;

public abstract class class_6017 {
    public static final Codec<class_6017> field_29946 = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(class_6017 input, DynamicOps<T> ops, T prefix) {
            // Any provider with equal bounds is written as a bare number; vanilla writes only
            // constants bare and a uniform provider always as its typed map.
            if (input.method_35009() == input.method_35011()) return DataResult.success(ops.createInt(input.method_35009()));
            Map<T, T> map = new HashMap<>();
            map.put(ops.createString("type"), ops.createString("minecraft:uniform"));
            map.put(ops.createString("min_inclusive"), ops.createInt(input.method_35009()));
            map.put(ops.createString("max_inclusive"), ops.createInt(input.method_35011()));
            return DataResult.success(ops.createMap(map));
        }

        @Override
        public <T> DataResult<Pair<class_6017, T>> decode(DynamicOps<T> ops, T input) {
            DataResult<Number> number = ops.getNumberValue(input);
            if (number.result().isPresent()) return DataResult.success(Pair.of(of(number.getOrThrow().intValue()), input));
            Map<String, T> fields = new HashMap<>();
            ops.getMapValues(input).result().ifPresent(s -> s.forEach(p ->
                    fields.put(ops.getStringValue(p.getFirst()).result().orElse(""), p.getSecond())));
            String type = fields.containsKey("type") ? ops.getStringValue(fields.get("type")).result().orElse("") : "";
            try {
                switch (type) {
                    case "minecraft:constant", "constant" -> {
                        return DataResult.success(Pair.of(of(ops.getNumberValue(fields.get("value")).getOrThrow().intValue()), input));
                    }
                    case "minecraft:uniform", "uniform" -> {
                        int lo = ops.getNumberValue(fields.get("min_inclusive")).getOrThrow().intValue();
                        int hi = ops.getNumberValue(fields.get("max_inclusive")).getOrThrow().intValue();
                        if (hi < lo) return DataResult.error(() -> "Max must be at least min, min_inclusive: " + lo + ", max_inclusive: " + hi);
                        return DataResult.success(Pair.of(range(lo, hi), input));
                    }
                    // Only constant and uniform are known here; vanilla also reads
                    // biased_to_bottom, clamped, clamped_normal and weighted_list, which fail here
                    // with this error.
                    default -> {
                        return DataResult.error(() -> "Unknown int provider type: " + type);
                    }
                }
            } catch (RuntimeException e) {
                return DataResult.error(() -> "Bad int provider " + input + ": " + e.getMessage());
            }
        }
    };

    static class_6017 of(int value) {
        return range(value, value);
    }

    static class_6017 range(int lo, int hi) {
        return new class_6017() {
            @Override
            public int method_35008(class_5819 random) {
                return lo == hi ? lo : lo + random.method_43048(hi - lo + 1);
            }

            @Override
            public int method_35009() {
                return lo;
            }

            @Override
            public int method_35011() {
                return hi;
            }
        };
    }

    public abstract int method_35008(class_5819 random);

    public abstract int method_35009();

    public abstract int method_35011();
}
