// Stand-in for Minecraft's block position argument (intermediary class_2262): its errors for unloaded and out-of-world spots.
package net.minecraft;

import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

/**
 * Only two errors here; the game's class also parses positions.
 */
public final class class_2262 {
    public static final SimpleCommandExceptionType field_10703 =
            new SimpleCommandExceptionType(class_2561.method_48321("argument.pos.unloaded", "That position is not loaded"));
    public static final SimpleCommandExceptionType field_10704 =
            new SimpleCommandExceptionType(class_2561.method_48321("argument.pos.outofworld", "That position is out of this world!"));

    private class_2262() {
    }
}
