package io.lordalix.minecraft.platform;

import java.nio.file.Path;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Describes the running mod loader and environment. It also holds load, which the platform
 * interfaces use to find their implementations.
 */
public interface Loader {

    Loader INSTANCE = load(Loader.class);

    record FlawlessRequester(String modId, Consumer<Function<String, Consumer<Boolean>>> accept) {
    }

    /**
     * Returns the name of the mod loader.
     */
    String name();

    /**
     * Returns the version of the mod loader.
     */
    String version();

    /**
     * Returns if a mod is loaded.
     * @param id the mod id
     * @return true if the mod is loaded
     */
    boolean isModLoaded(String id);

    /**
     * Returns if the given mod is present.
     * @param id the mod id
     * @return true if the mod is present
     */
    boolean hasMod(String id);

    /**
     * Returns true if the given class exists.
     * @param className the class name
     * @return true if the class exists
     */
    boolean hasClass(String className);

    /**
     * Returns the game directory.
     * @return the game directory
     */
    Path gameDir();

    /**
     * Returns true if the current environment is the client.
     * @return true if the current environment is the client
     */
    boolean isClient();

    List<FlawlessRequester> flawlessFrameRequesters();

    /**
     * Looks up providers with the class loader of clazz itself, not the thread's context loader.
     * Only the first provider found is used and any others are ignored. With none, it throws
     * IllegalStateException naming the class.
     */
    static <T> T load(Class<T> clazz) {
        return ServiceLoader.load(clazz, clazz.getClassLoader())
            .findFirst()
            .orElseThrow(() -> new IllegalStateException("No " + clazz.getSimpleName() + " for this mod loader"));
    }
}
