// Stand-in for Minecraft's entity type (intermediary class_1299): an id and a factory, kept in a map by id.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Function;

public class class_1299<T extends class_1297> {
    private static final Map<class_2960, class_1299<?>> BY_ID = new ConcurrentHashMap<>();

    public static final class_1299<class_1420> field_6108 = new class_1299<>("bat", class_1420::new);
    public static final class_1299<class_1480> field_6070 = water("cod");
    public static final class_1299<class_1480> field_6073 = water("salmon");
    public static final class_1299<class_1480> field_6111 = water("tropical_fish");
    public static final class_1299<class_1480> field_6114 = water("squid");
    public static final class_1299<class_1480> field_6087 = water("dolphin");
    public static final class_1299<class_1480> field_6062 = water("pufferfish");
    public static final class_1299<class_1646> field_6077 = new class_1299<>("villager", class_1646::new);
    public static final class_1299<class_1690> field_6121 = new class_1299<>("boat", class_1690::new);
    public static final class_1299<class_3222> field_6097 = new class_1299<>("player", null);

    private final class_2960 id;
    private final BiFunction<class_1299<T>, class_1937, T> factory;

    public class_1299(String id, BiFunction<class_1299<T>, class_1937, T> factory) {
        this.id = class_2960.method_60656(id);
        this.factory = factory;
        BY_ID.put(this.id, this);
    }

    private static class_1299<class_1480> water(String id) {
        return new class_1299<>(id, (type, world) -> new class_1480(type, world) {
        });
    }

    static class_2960 id(class_1299<?> type) {
        return type.id;
    }

    /** A new entity of this type in the world, or null for types that cannot be made so. */
    public T method_5883(class_1937 world) {
        return factory == null ? null : factory.apply(this, world);
    }

    /** Makes the entity the tag describes (by its "id"), reads it, and hands it to then. */
    public static class_1297 method_17842(class_2487 tag, class_1937 world, Function<class_1297, class_1297> then) {
        class_1299<?> type = BY_ID.get(class_2960.method_12829(tag.method_10558("id")));
        class_1297 entity = type == null ? null : type.method_5883(world);
        if (entity == null) return null;
        entity.method_5651(tag);
        // Passengers in the tag are not read here; vanilla loads them and mounts them.
        return then.apply(entity);
    }

    @Override
    public String toString() {
        return "entity.minecraft." + id.method_12832();
    }
}
