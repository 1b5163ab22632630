// Stand-in for Minecraft's NBT helpers (intermediary class_2512): block states and positions to and from NBT.
package net.minecraft;

import java.util.Optional;

public final class class_2512 {
    private class_2512() {
    }

    public static class_2487 method_10686(class_2680 state) {
        return (class_2487) class_2680.field_24734.encodeStart(class_2509.field_11560, state).getOrThrow();
    }

    /** The state a tag names; air when the block is unknown. */
    public static class_2680 method_10681(class_7871<class_2248> blocks, class_2487 tag) {
        // The blocks lookup is ignored and the state codec decodes the tag, unlike Minecraft,
        // which looks the block name up in blocks.
        return class_2680.field_24734.parse(class_2509.field_11560, tag).result()
                .orElse(class_2246.field_10124.method_9564());
    }

    public static class_2520 method_10692(class_2338 pos) {
        return new class_2495(new int[] {pos.method_10263(), pos.method_10264(), pos.method_10260()});
    }

    public static Optional<class_2338> method_10691(class_2487 tag, String key) {
        int[] xyz = tag.method_10561(key);
        return xyz.length == 3 ? Optional.of(new class_2338(xyz[0], xyz[1], xyz[2])) : Optional.empty();
    }
}
