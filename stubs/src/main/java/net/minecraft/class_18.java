// Stand-in for Minecraft's saved data kept by a world (intermediary class_18): TODO.
package net.minecraft;

public abstract class class_18 {

    // the kind of a saved-data file (PersistentState.Type)
    public static final class class_8645<T extends class_18> {
    }
}
