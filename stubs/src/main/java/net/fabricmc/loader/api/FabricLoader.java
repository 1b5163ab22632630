// Stand-in for Fabric Loader's API (not served by any registry): the loader's view of the game and its mods.
package net.fabricmc.loader.api;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.fabricmc.loader.impl.FabricLoaderImpl;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

/** The mods present, their entrypoints, the game's folders and side. */
public interface FabricLoader {

    /** The loader the host set up ({@link FabricLoaderImpl#INSTANCE}). */
    static FabricLoader getInstance() {
        return FabricLoaderImpl.INSTANCE;
    }

    boolean isModLoaded(String id);

    Optional<ModContainer> getModContainer(String id);

    Collection<ModContainer> getAllMods();

    /** The entrypoint objects of every mod under {@code key} that are a {@code type}. */
    <T> List<T> getEntrypoints(String key, Class<T> type);

    /** Like {@link #getEntrypoints}, each with the mod that declared it. */
    <T> List<EntrypointContainer<T>> getEntrypointContainers(String key, Class<T> type);

    EnvType getEnvironmentType();

    /** The game's working folder. */
    Path getGameDir();

    /** {@code config} inside the game folder. */
    Path getConfigDir();

    MappingResolver getMappingResolver();

    boolean isDevelopmentEnvironment();
}
