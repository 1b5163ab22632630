// Placeholder for Minecraft's Text (intermediary class_2561), only so the library stand-ins compile; the Minecraft stand-ins replace it.
package net.minecraft;

import com.mojang.brigadier.Message;

public interface class_2561 extends Message {

    /** A plain text. */
    static class_5250 method_43470(String text) {
        return new class_5250(text);
    }
}
