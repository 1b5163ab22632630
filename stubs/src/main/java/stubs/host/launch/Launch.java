// Stand-in for Fabric Loader's launcher (part of the example host, not of the mod): sets up Mixin
// and MixinExtras over HostClassLoader, adds the mod's mixin configs from its fabric.mod.json and
// hands over to the host's server inside that loader.
package stubs.host.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * {@code java stubs.host.launch.Launch <world folder> [--no-client]}: the class path holds the
 * stand-ins, the mod and their libraries.
 */
public final class Launch {

    private Launch() {
    }

    public static void main(String[] args) throws Exception {
        HostClassLoader loader = start(!List.of(args).contains("--no-client"));
        Class<?> host = loader.loadClass("stubs.host.EarthHost");
        host.getMethod("main", String[].class).invoke(null, (Object) args);
    }

    /** The JVM's one Mixin transformer, made by the first start; later starts hand it to their own loader. */
    private static IMixinTransformer transformer;

    /**
     * Builds the loader and brings Mixin to its default phase with the mod's configs. A later start in the same JVM
     * (a restart, as in tests) gets a fresh loader, so fresh game and mod classes, under the same Mixin, whose side
     * stays the first start's.
     */
    public static synchronized HostClassLoader start(boolean client) throws Exception {
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        HostClassLoader loader = new HostClassLoader(urls.toArray(URL[]::new), Launch.class.getClassLoader());
        HostMixinService.loader = loader;
        Thread.currentThread().setContextClassLoader(loader);
        if (transformer != null) {
            if (!HostMixinService.side.equals(client ? "CLIENT" : "SERVER")) {
                throw new IllegalStateException("Mixin started this JVM for the " + HostMixinService.side
                        + " side; a host with" + (client ? "" : "out") + " a client needs a JVM of its own");
            }
            loader.transformer = transformer;
            return loader;
        }
        HostMixinService.side = client ? "CLIENT" : "SERVER";

        MixinBootstrap.init();
        for (String config : mixinConfigs(loader)) {
            Mixins.addConfiguration(config);
        }
        MixinExtrasBootstrap.init();
        Method phase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        phase.setAccessible(true);
        phase.invoke(null, MixinEnvironment.Phase.INIT);
        phase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        transformer = loader.transformer;
        return loader;
    }

    /** The "mixins" of every fabric.mod.json on the class path. */
    private static List<String> mixinConfigs(ClassLoader loader) throws Exception {
        List<String> configs = new ArrayList<>();
        var mods = loader.getResources("fabric.mod.json");
        while (mods.hasMoreElements()) {
            try (InputStream in = mods.nextElement().openStream()) {
                JsonObject mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                        .getAsJsonObject();
                if (mod.has("mixins")) {
                    for (JsonElement config : mod.getAsJsonArray("mixins")) {
                        configs.add(config.isJsonObject() ? config.getAsJsonObject().get("config").getAsString()
                                : config.getAsString());
                    }
                }
            }
        }
        return configs;
    }
}
