// Stand-in for Minecraft's ResourceManager (intermediary class_3300): the client's assets, read from the class path as assets/<namespace>/<path>.
package net.minecraft;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.util.Optional;

public class class_3300 implements class_5912 {
    @Override
    public Optional<class_3298> method_14486(class_2960 id) {
        String path = "assets/" + id.method_12836() + "/" + id.method_12832();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = class_3300.class.getClassLoader();
        }
        URL url = loader.getResource(path);
        if (url == null) {
            return Optional.empty();
        }
        return Optional.of(new class_3298(() -> {
            InputStream in = url.openStream();
            if (in == null) {
                throw new FileNotFoundException(path);
            }
            return in;
        }));
    }
}
