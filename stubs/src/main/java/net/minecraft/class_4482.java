// Stand-in for Minecraft's bee nest block entity (intermediary class_4482): keeps its bees as saved tags.
package net.minecraft;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.List;

public class class_4482 extends class_2586 {
    private class_2499 bees = new class_2499();

    public class_4482(class_2591<?> type, class_2338 pos, class_2680 state) {
        super(type, pos, state);
    }

    @Override
    protected void method_11007(class_2487 tag, class_7225.class_7874 registries) {
        tag.method_10566("bees", bees.method_10707());
    }

    @Override
    protected void method_11014(class_2487 tag, class_7225.class_7874 registries) {
        bees = tag.method_10554("bees", 10);
    }

    // a bee kept in a nest (BeehiveBlockEntity.BeeData)
    public record class_9309(class_2487 comp_2426, int comp_2427, int comp_2428) {
        /** A list of bees, each {entity_data, ticks_in_hive, min_ticks_in_hive}. */
        public static final Codec<List<class_9309>> field_49412 = new Codec<class_9309>() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> DataResult<T> encode(class_9309 bee, DynamicOps<T> ops, T prefix) {
                Map<T, T> map = new LinkedHashMap<>();
                map.put(ops.createString("entity_data"), ops instanceof class_2509 ? (T) bee.comp_2426.method_10707()
                        : ops.createString(bee.comp_2426.toString()));
                map.put(ops.createString("ticks_in_hive"), ops.createInt(bee.comp_2427));
                map.put(ops.createString("min_ticks_in_hive"), ops.createInt(bee.comp_2428));
                return DataResult.success(ops.createMap(map));
            }

            @Override
            public <T> DataResult<Pair<class_9309, T>> decode(DynamicOps<T> ops, T input) {
                Map<String, T> fields = new HashMap<>();
                ops.getMapValues(input).result().ifPresent(st -> st.forEach(p ->
                        fields.put(ops.getStringValue(p.getFirst()).result().orElse(""), p.getSecond())));
                class_2487 data = fields.get("entity_data") instanceof class_2487 c ? c : new class_2487();
                // Missing or non-numeric ticks become 0 here without failing, while Minecraft's
                // codec rejects an entry that lacks them.
                int ticks = fields.containsKey("ticks_in_hive")
                        ? ops.getNumberValue(fields.get("ticks_in_hive")).result().map(Number::intValue).orElse(0) : 0;
                int min = fields.containsKey("min_ticks_in_hive")
                        ? ops.getNumberValue(fields.get("min_ticks_in_hive")).result().map(Number::intValue).orElse(0) : 0;
                return DataResult.success(Pair.of(new class_9309(data, ticks, min), input));
            }
        }.listOf();

        /** A bee that has been inside for no time and stays at least the given ticks. */
        public static class_9309 method_57584(int ticksInHive) {
            class_2487 entity = new class_2487();
            entity.method_10582("id", "minecraft:bee");
            return new class_9309(entity, ticksInHive, 2400);
        }
    }
}
