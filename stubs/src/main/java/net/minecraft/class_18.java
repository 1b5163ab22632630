// Stand-in for Minecraft's saved data (intermediary class_18): a dirty flag and an NBT write; saved as data/<id>.dat.
package net.minecraft;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BiFunction;
import java.util.function.Supplier;

public abstract class class_18 {
    private boolean dirty;

    public abstract class_2487 method_75(class_2487 tag, class_7225.class_7874 registries);

    public void method_80() {
        method_78(true);
    }

    public void method_78(boolean dirty) {
        this.dirty = dirty;
    }

    /** Writes {"data": ..., "DataVersion": 3955} gzipped to file when dirty. */
    public void method_17919(Path file, class_7225.class_7874 registries) {
        if (!dirty) return;
        class_2487 root = new class_2487();
        root.method_10566("data", method_75(new class_2487(), registries));
        root.method_10569("DataVersion", 3955);
        try {
            Files.createDirectories(file.getParent());
            class_2507.method_30614(root, file);
        } catch (IOException e) {
            // Throws on a failed write and leaves the flag dirty; Minecraft's saved data logs the
            // error and clears the flag anyway.
            throw new UncheckedIOException(e);
        }
        method_78(false);
    }

    // the kind of a saved-data file (PersistentState.Type)
    public record class_8645<T extends class_18>(Supplier<T> comp_1963,
            BiFunction<class_2487, class_7225.class_7874, T> comp_1964, class_4284 comp_1965) {
    }
}
