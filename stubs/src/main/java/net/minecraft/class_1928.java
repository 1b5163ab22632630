// Stand-in for Minecraft's game rules (intermediary class_1928): the rules the mod reads and sets, with their vanilla defaults.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.MinecraftServer;

public class class_1928 {
    public static final class_4313<class_4310> field_19396 = new class_4313<>("doDaylightCycle", () -> new class_4310(true));
    public static final class_4313<class_4312> field_19399 = new class_4313<>("randomTickSpeed", () -> new class_4312(3));
    public static final class_4313<class_4312> field_19403 = new class_4313<>("spawnRadius", () -> new class_4312(10));
    public static final class_4313<class_4310> field_19406 = new class_4313<>("doWeatherCycle", () -> new class_4310(true));
    public static final class_4313<class_4312> field_48374 = new class_4313<>("spawnChunkRadius", () -> new class_4312(2));

    private final Map<class_4313<?>, class_4315<?>> rules = new HashMap<>();

    @SuppressWarnings("unchecked")
    public synchronized <T extends class_4315<T>> T method_20746(class_4313<T> key) {
        return (T) rules.computeIfAbsent(key, k -> k.maker.get());
    }

    public boolean method_8355(class_4313<class_4310> key) {
        return method_20746(key).method_20753();
    }

    public int method_8356(class_4313<class_4312> key) {
        return method_20746(key).method_20763();
    }

    // a rule's key (GameRules.Key)
    public static final class class_4313<T extends class_4315<T>> {
        private final String name;
        private final java.util.function.Supplier<T> maker;

        class_4313(String name, java.util.function.Supplier<T> maker) {
            this.name = name;
            this.maker = maker;
        }
    }

    // a rule value (GameRules.Rule)
    public abstract static class class_4315<T extends class_4315<T>> {
    }

    // a true/false rule (GameRules.BooleanRule)
    public static class class_4310 extends class_4315<class_4310> {
        private boolean value;

        class_4310(boolean value) {
            this.value = value;
        }

        public boolean method_20753() {
            return value;
        }
    }

    // a whole-number rule (GameRules.IntRule)
    public static class class_4312 extends class_4315<class_4312> {
        private int value;

        class_4312(int value) {
            this.value = value;
        }

        public int method_20763() {
            return value;
        }

        public void method_35236(int value, MinecraftServer server) {
            // Ignores the server: Minecraft's rule also runs its change callback, so nothing
            // reacts to the new value here.
            this.value = value;
        }
    }
}
