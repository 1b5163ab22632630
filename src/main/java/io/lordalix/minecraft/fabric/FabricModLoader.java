/*
 * Implements the platform Loader interface on top of the FabricLoader singleton. Each method asks
 * FabricLoader.getInstance() afresh and translates the answer, so the class holds no state. It
 * covers mod presence, class lookup, the game directory, the environment and the
 * frex_flawless_frames entrypoints.
 */
package io.lordalix.minecraft.fabric;

import io.lordalix.minecraft.platform.Loader;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Fabric Loader's answers, found through {@code META-INF/services}.
 */
public final class FabricModLoader implements Loader {

    @Override
    public String name() {
        return "fabric";
    }

    @Override
    public String version() {
        // A missing fabricloader container yields the literal "unknown" instead of an empty value.
        return FabricLoader.getInstance().getModContainer("fabricloader")
                .map(mod -> mod.getMetadata().getVersion().getFriendlyString())
                .orElse("unknown");
    }

    @Override
    public boolean isModLoaded(String id) {
        return FabricLoader.getInstance().isModLoaded(id);
    }

    /** Fabric knows every mod before any loads, so present and loaded are the same. */
    @Override
    public boolean hasMod(String id) {
        return FabricLoader.getInstance().isModLoaded(id);
    }

    /** Looks for the class file only, so that nothing is loaded while mixins are being set up. */
    @Override
    public boolean hasClass(String className) {
        // Dots become slashes to form the resource path, so a.b.C is looked up as a/b/C.class on
        // this class's own loader.
        return FabricModLoader.class.getClassLoader().getResource(className.replace('.', '/') + ".class") != null;
    }

    @Override
    public Path gameDir() {
        return FabricLoader.getInstance().getGameDir();
    }

    @Override
    public boolean isClient() {
        return FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT;
    }

    /** The mods that ask for flawless frames through their {@code frex_flawless_frames} entrypoints. */
    @Override
    @SuppressWarnings("unchecked")
    public List<FlawlessRequester> flawlessFrameRequesters() {
        // Entrypoints are fetched under the raw Consumer type and cast, unchecked, to the shape
        // FlawlessRequester takes; each one is paired with its provider's mod id, in the order
        // Fabric returns them.
        return FabricLoader.getInstance().getEntrypointContainers("frex_flawless_frames", Consumer.class).stream()
                .map(entry -> new FlawlessRequester(entry.getProvider().getMetadata().getId(),
                        (Consumer<Function<String, Consumer<Boolean>>>) entry.getEntrypoint()))
                .toList();
    }
}
