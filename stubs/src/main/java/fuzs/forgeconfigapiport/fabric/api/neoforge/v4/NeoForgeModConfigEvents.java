// Stand-in for Forge Config API Port (not served by any registry): the config loading and reloading events of each mod.
package fuzs.forgeconfigapiport.fabric.api.neoforge.v4;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.neoforged.fml.config.ModConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per mod id: {@link #loading} fires when one of the mod's config files is first loaded,
 * {@link #reloading} when it is saved or read again.
 */
public final class NeoForgeModConfigEvents {
    private static final Map<String, Event<Loading>> LOADING = new ConcurrentHashMap<>();
    private static final Map<String, Event<Reloading>> RELOADING = new ConcurrentHashMap<>();

    private NeoForgeModConfigEvents() {
    }

    public static Event<Loading> loading(String modId) {
        return LOADING.computeIfAbsent(modId, id -> EventFactory.createArrayBacked(Loading.class,
                listeners -> config -> {
                    for (Loading listener : listeners) {
                        listener.onModConfigLoading(config);
                    }
                }));
    }

    public static Event<Reloading> reloading(String modId) {
        return RELOADING.computeIfAbsent(modId, id -> EventFactory.createArrayBacked(Reloading.class,
                listeners -> config -> {
                    for (Reloading listener : listeners) {
                        listener.onModConfigReloading(config);
                    }
                }));
    }

    @FunctionalInterface
    public interface Loading {
        void onModConfigLoading(ModConfig config);
    }

    @FunctionalInterface
    public interface Reloading {
        void onModConfigReloading(ModConfig config);
    }
}
