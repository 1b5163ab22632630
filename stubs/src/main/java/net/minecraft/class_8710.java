// Stand-in for Minecraft's a custom network payload (intermediary class_8710): TODO.
package net.minecraft;

public interface class_8710 {

    // a payload id (CustomPayload.Id)
    public static final class class_9154<T extends class_8710> {
    }
}
