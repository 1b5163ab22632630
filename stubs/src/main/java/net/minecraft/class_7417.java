// Stand-in for Minecraft's TextContent (intermediary class_7417): what a text holds.
package net.minecraft;

public interface class_7417 {
    /** No content. */
    class_7417 field_39004 = new class_7417() {
        @Override
        public String toString() {
            return "empty";
        }
    };
}
