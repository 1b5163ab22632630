// Stand-in for Minecraft's multi-face growth block, e.g. glow lichen (intermediary class_5778): one true/false property per face.
package net.minecraft;

import java.util.EnumMap;
import java.util.Map;

public class class_5778 extends class_2248 {
    private static final Map<class_2350, class_2746> FACES = new EnumMap<>(class_2350.class);

    static {
        for (class_2350 d : class_2350.values()) FACES.put(d, class_2746.method_11825(d.method_10151()));
    }

    public class_5778(String id, Kind kind, int luminance, Object... propertiesAndDefaults) {
        super(id, kind, luminance, propertiesAndDefaults);
    }

    public static class_2746 method_33374(class_2350 face) {
        return FACES.get(face);
    }
}
