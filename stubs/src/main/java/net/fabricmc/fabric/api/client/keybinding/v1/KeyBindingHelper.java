// Stand-in for Fabric API's key binding helper (not served by any registry): collects the mod's keys.
package net.fabricmc.fabric.api.client.keybinding.v1;

import net.minecraft.class_304;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Adds keys to the controls. */
public final class KeyBindingHelper {
    private static final List<class_304> KEYS = new CopyOnWriteArrayList<>();

    private KeyBindingHelper() {
    }

    /** Registers a key; returns it. */
    public static class_304 registerKeyBinding(class_304 keyBinding) {
        // Duplicates are added; Fabric API throws IllegalArgumentException on them.
        KEYS.add(keyBinding);
        return keyBinding;
    }

    /** Host: the keys registered so far, in order. */
    public static List<class_304> registered() {
        return List.copyOf(KEYS);
    }
}
