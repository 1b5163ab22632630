// Stand-in for Minecraft's flat chunk generator (intermediary class_2897): its flat world settings (layers of blocks).
package net.minecraft;

import com.mojang.serialization.MapCodec;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class class_2897 extends class_2794 {
    private final class_3232 config;

    public class_2897(class_3232 config, class_1966 biomes) {
        super(biomes);
        this.config = config;
    }

    public class_3232 method_28545() {
        return config;
    }

    @Override
    protected MapCodec<? extends class_2794> method_28506() {
        // Minecraft's flat generator returns its codec here; this stub throws instead.
        throw new UnsupportedOperationException("The stand-in flat generator has no codec");
    }

    @Override
    public void method_12108(class_3233 region, long seed, class_7138 noise, class_4543 biomes, class_5138 structures,
            class_2791 chunk, class_2893.class_2894 step) {
    }

    @Override
    public void method_12110(class_3233 region, class_5138 structures, class_7138 noise, class_2791 chunk) {
    }

    @Override
    public void method_12107(class_3233 region) {
    }

    @Override
    public void method_40450(List<String> info, class_7138 noise, class_2338 pos) {
    }

    /** Fills the chunk with the layers, bottom up from the minimum height. */
    @Override
    public CompletableFuture<class_2791> method_12088(class_6748 blender, class_7138 noise, class_5138 structures,
            class_2791 chunk) {
        List<class_2680> layers = config.layers();
        // Minecraft's flat generator stops at the chunk's height, skips null layers and updates
        // the world-gen height maps as it places blocks; this stub does none of these.
        for (int i = 0; i < layers.size(); i++) {
            int y = chunk.method_31607() + i;
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) chunk.method_12010(new class_2338(x, y, z), layers.get(i), false);
            }
        }
        return CompletableFuture.completedFuture(chunk);
    }

    @Override
    public int method_16398() {
        return -63;
    }

    @Override
    public int method_33730() {
        return -64;
    }

    @Override
    public int method_12104() {
        return 384;
    }

    @Override
    public int method_16397(int x, int z, class_2902.class_2903 type, class_5539 world, class_7138 noise) {
        List<class_2680> layers = config.layers();
        for (int i = layers.size() - 1; i >= 0; i--) {
            if (type.method_16402().test(layers.get(i))) return world.method_31607() + i + 1;
        }
        return world.method_31607();
    }

    @Override
    public class_4966 method_26261(int x, int z, class_5539 world, class_7138 noise) {
        return new class_4966(world.method_31607(), config.layers().toArray(new class_2680[0]));
    }
}
