// Stand-in for Forge Config API Port (not served by any registry): keeps each mod's config screen factory.
package fuzs.forgeconfigapiport.fabric.api.neoforge.v4.client;

import net.minecraft.class_437;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

/** Config screen factories by mod id: (mod id, parent screen) to the config screen. */
public final class ConfigScreenFactoryRegistry {
    public static final ConfigScreenFactoryRegistry INSTANCE = new ConfigScreenFactoryRegistry();

    private final Map<String, BiFunction<String, class_437, class_437>> factories = new ConcurrentHashMap<>();

    private ConfigScreenFactoryRegistry() {
    }

    public void register(String modId, BiFunction<String, class_437, class_437> factory) {
        factories.put(modId, factory);
    }

    /** Host: the factory registered for {@code modId}. */
    public Optional<BiFunction<String, class_437, class_437>> get(String modId) {
        return Optional.ofNullable(factories.get(modId));
    }
}
