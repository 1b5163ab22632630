// Stand-in for Minecraft's BasicBakedModel (intermediary class_1093): fixed quads, general and per face, and a sprite.
package net.minecraft;

import java.util.List;
import java.util.Map;

public class class_1093 implements class_1087 {
    protected final List<class_777> field_5345;
    protected final Map<class_2350, List<class_777>> field_5346;
    protected final class_1058 field_5348;

    public class_1093(List<class_777> quads, Map<class_2350, List<class_777>> faceQuads, class_1058 sprite) {
        this.field_5345 = quads;
        this.field_5346 = faceQuads;
        this.field_5348 = sprite;
    }

    @Override
    public List<class_777> method_4707(class_2680 state, class_2350 face, class_5819 random) {
        // An absent face gives an empty list here, where Minecraft's lookup gives null.
        return face == null ? field_5345 : field_5346.getOrDefault(face, List.of());
    }

    @Override
    public class_1058 method_4711() {
        return field_5348;
    }
}
