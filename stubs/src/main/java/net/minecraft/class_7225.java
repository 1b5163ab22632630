// Stand-in for Minecraft's registry views (intermediary class_7225): lookups of registries by key.
package net.minecraft;

public interface class_7225 {
    // all registry views (RegistryWrapper.WrapperLookup)
    interface class_7874 {
        <T> class_7871<T> method_46762(class_5321<? extends class_2378<? extends T>> key);
    }
}
