// Stand-in for Forge Config API Port (not served by any registry): registers a mod's config specs and loads their TOML files.
package fuzs.forgeconfigapiport.fabric.api.neoforge.v4;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registers config specs. A COMMON config, and a CLIENT config on a client, is loaded at once from
 * {@code <config dir>/<file name>}, created with defaults when missing, and then
 * {@link NeoForgeModConfigEvents#loading} fires; every later save or {@link #reload} fires
 * {@link NeoForgeModConfigEvents#reloading}. SERVER configs are kept but not loaded.
 */
public final class NeoForgeConfigRegistry {
    public static final NeoForgeConfigRegistry INSTANCE = new NeoForgeConfigRegistry();

    private final List<ModConfig> configs = new CopyOnWriteArrayList<>();

    private NeoForgeConfigRegistry() {
    }

    /** Registers {@code spec} as {@code <modId>-<type>.toml}. */
    public ModConfig register(String modId, ModConfig.Type type, ModConfigSpec spec) {
        return register(modId, type, spec, modId + "-" + type.extension() + ".toml");
    }

    /** Registers {@code spec} under {@code fileName} in the config folder. */
    public ModConfig register(String modId, ModConfig.Type type, ModConfigSpec spec, String fileName) {
        ModConfig config = new ModConfig(type, spec, modId, fileName);
        configs.add(config);
        // A SERVER config is only added to the list here and is never loaded. The real port loads
        // SERVER configs when a server starts.
        boolean loadsNow = type == ModConfig.Type.COMMON
                || type == ModConfig.Type.CLIENT && FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT;
        if (loadsNow) {
            spec.acceptFile(file(config), () -> NeoForgeModConfigEvents.reloading(modId).invoker()
                    .onModConfigReloading(config));
            NeoForgeModConfigEvents.loading(modId).invoker().onModConfigLoading(config);
        }
        return config;
    }

    /** Host: every config registered so far. */
    public List<ModConfig> configs() {
        return List.copyOf(configs);
    }

    /** Host: reads a loaded config's file again (after an edit on disk) and fires the reloading event. */
    public void reload(ModConfig config) {
        String modId = config.getModId();
        Runnable fire = () -> NeoForgeModConfigEvents.reloading(modId).invoker().onModConfigReloading(config);
        config.getSpec().acceptFile(file(config), fire);
        fire.run();
    }

    private static Path file(ModConfig config) {
        return FabricLoader.getInstance().getConfigDir().resolve(config.getFileName());
    }
}
