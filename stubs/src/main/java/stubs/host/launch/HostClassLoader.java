// Stand-in for Fabric Loader's class loader (part of the example host, not of the mod): loads the
// Minecraft stand-ins, the Fabric stand-ins, the host's server and the mod through Mixin.
package stubs.host.launch;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Child-first for the game's side (Minecraft, Fabric, the mod, the host's server); the JDK, the
 * libraries and the launcher itself come from the parent, so that one copy of Mixin serves all.
 */
public final class HostClassLoader extends URLClassLoader {

    static {
        registerAsParallelCapable();
    }

    /** Packages that the parent loads. */
    private static final List<String> PARENT_FIRST = List.of("java.", "javax.", "jdk.", "sun.", "com.sun.",
            "org.spongepowered.", "com.llamalad7.", "org.objectweb.", "org.slf4j.", "com.google.",
            "it.unimi.", "io.netty.", "org.joml.", "org.lwjgl.", "com.electronwill.", "org.jetbrains.",
            "stubs.host.launch.", "stubs.data.");

    volatile IMixinTransformer transformer;

    HostClassLoader(URL[] urls, ClassLoader parent) {
        super("earth-host", urls, parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (String prefix : PARENT_FIRST) {
            if (name.startsWith(prefix)) {
                return super.loadClass(name, resolve);
            }
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                byte[] bytes = bytes(name);
                if (bytes == null) {
                    return super.loadClass(name, resolve);
                }
                IMixinTransformer mixins = transformer;
                if (mixins != null) {
                    byte[] before = bytes;
                    bytes = mixins.transformClassBytes(name, name, bytes);
                    if (bytes != before) {
                        applied(name, bytes);
                    }
                }
                // The class is defined with no code source. Fabric Loader's Knot loader gives each
                // class the code source of the jar it came from.
                loaded = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }

    /** The class file as it stands on the class path, or null. */
    byte[] bytes(String name) {
        try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException failed) {
            return null;
        }
    }

    /** Logs the mixins that Mixin merged into a class, read off its {@code @MixinMerged} marks. */
    private static void applied(String name, byte[] bytes) {
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, ClassReader.SKIP_CODE);
        Set<String> mixins = new TreeSet<>();
        for (MethodNode method : node.methods) {
            for (List<AnnotationNode> annotations : Arrays.asList(method.visibleAnnotations, method.invisibleAnnotations)) {
                for (AnnotationNode annotation : annotations == null ? List.<AnnotationNode>of() : annotations) {
                    if (annotation.desc.endsWith("/MixinMerged;")) {
                        mixins.add(String.valueOf(annotation.values.get(annotation.values.indexOf("mixin") + 1)));
                    }
                }
            }
        }
        for (String iface : node.interfaces) {
            if (iface.contains("/mixin/")) {
                mixins.add(iface.replace('/', '.'));
            }
        }
        if (!mixins.isEmpty()) {
            System.out.println("[host] mixins applied to " + name + ": " + String.join(", ", mixins));
        }
    }

    boolean isLoaded(String name) {
        return findLoadedClass(name) != null;
    }
}
