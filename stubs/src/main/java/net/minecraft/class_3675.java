// Stand-in for Minecraft's InputUtil (intermediary class_3675): key types and keys by code; no window to ask.
package net.minecraft;

public final class class_3675 {
    private class_3675() {
    }

    /** Where a key code comes from. */
    public enum class_307 {
        field_1668("key.keyboard"),
        field_1671("scancode"),
        field_1672("key.mouse");

        private final String name;

        class_307(String name) {
            this.name = name;
        }

        public class_306 method_1447(int code) {
            // A new key on each call; Minecraft caches one key per type and code.
            return new class_306(this, code);
        }
    }

    /** One key: its type and code. */
    public record class_306(class_307 type, int code) {
    }
}
