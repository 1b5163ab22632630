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

    /** Builds the loader and brings Mixin to its default phase with the mod's configs. */
    public static HostClassLoader start(boolean client) throws Exception {
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        HostClassLoader loader = new HostClassLoader(urls.toArray(URL[]::new), Launch.class.getClassLoader());
        HostMixinService.loader = loader;
        HostMixinService.side = client ? "CLIENT" : "SERVER";
        Thread.currentThread().setContextClassLoader(loader);

        MixinBootstrap.init();
        for (String config : mixinConfigs(loader)) {
            Mixins.addConfiguration(config);
        }
        MixinExtrasBootstrap.init();
        Method phase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        phase.setAccessible(true);
        phase.invoke(null, MixinEnvironment.Phase.INIT);
        phase.invoke(null, MixinEnvironment.Phase.DEFAULT);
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
