// Stand-in for Minecraft's saved data manager (intermediary class_26): loads data/<id>.dat on first use, keeps it, saves the dirty ones.
package net.minecraft;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_26 {
    private final Path directory;
    private final class_7225.class_7874 registries;
    private final Map<String, class_18> loaded = new LinkedHashMap<>();

    public class_26(Path directory, class_7225.class_7874 registries) {
        this.directory = directory;
        this.registries = registries;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends class_18> T method_17924(class_18.class_8645<T> type, String id) {
        class_18 state = loaded.get(id);
        if (state == null) {
            Path file = directory.resolve(id + ".dat");
            if (Files.exists(file)) {
                try {
                    class_2487 root = class_2507.method_30613(file, class_2505.method_53898());
                    state = type.comp_1964().apply(root.method_10562("data"), registries);
                } catch (IOException e) {
                    // An unreadable file fails the call here, while Minecraft logs the error and
                    // starts from new data instead.
                    throw new UncheckedIOException("Could not read " + file, e);
                }
            } else {
                state = type.comp_1963().get();
            }
            loaded.put(id, state);
        }
        return (T) state;
    }

    public synchronized void method_125() {
        loaded.forEach((id, state) -> state.method_17919(directory.resolve(id + ".dat"), registries));
    }
}
