// Placeholder for Minecraft's CustomPayload (intermediary class_8710), only so the library stand-ins compile; the Minecraft stand-ins replace it.
package net.minecraft;

public interface class_8710 {
    /** The payload's type id. */
    class_9154<? extends class_8710> method_56479();

    /** A payload type id (CustomPayload.Id). */
    record class_9154<T extends class_8710>(class_2960 comp_2242) {
    }
}
