/*
 * Reduces each block state to six flat faces, one per direction, each holding a sprite's UV
 * bounds, that sprite's averaged colour and a tint index, and turns the tint index into a biome
 * colour. face(state, direction) bakes all six faces of a state on first use, taking one model
 * quad per side, or the still fluid sprite for fluid states. face(sprite, tint) reads the colour
 * from a per-sprite average cache. tint() then resolves the index against one biome through
 * BiomeView and caches the result by state, biome and index.
 */
package io.lordalix.minecraft.cubic.client;

import io.lordalix.minecraft.platform.ClientPlatform;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.class_1011;
import net.minecraft.class_1058;
import net.minecraft.class_1087;
import net.minecraft.class_1723;
import net.minecraft.class_1920;
import net.minecraft.class_1959;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2464;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3568;
import net.minecraft.class_3610;
import net.minecraft.class_5819;
import net.minecraft.class_6539;
import net.minecraft.class_6880;
import net.minecraft.class_777;

final class FarFaces {
    /**
     * u0 to v1 are the sprite bounds read in face(sprite, tint), and rgb is the packed mean from
     * average(). tint is -1 for an untinted face, -2 for a fluid face, or otherwise the quad's
     * tint index.
     */
    record Face(float u0, float v0, float u1, float v1, int rgb, int tint) {}

    /**
     * The three caches are concurrent maps filled through computeIfAbsent, so each key is computed
     * once per map even when lookups come from several threads.
     */
    private final ConcurrentHashMap<class_2680, Face[]> faces = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<TintKey, Integer> tints = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<class_1058, Integer> averages = new ConcurrentHashMap<>();

    Face face(class_2680 state, class_2350 direction) {
        Face[] cached = faces.get(state);
        // A plain get comes first so a cache hit skips computeIfAbsent; on a miss, bake builds all
        // six faces at once.
        if (cached == null) cached = faces.computeIfAbsent(state, this::bake);
        return cached[direction.method_10146()];
    }

    int tint(class_2680 state, class_6880<class_1959> biome, Face face) {
        // -1 means untinted, so the result is white (0xFFFFFF) and the cache is not touched.
        if (face.tint == -1) return 16_777_215;
        TintKey lookup = new TintKey(state, biome, face.tint);
        Integer cached = tints.get(lookup);
        if (cached != null) return cached;
        return tints.computeIfAbsent(lookup, key -> {
            BiomeView view = new BiomeView(biome);
            // Index -2, which bake sets for fluid faces, asks the platform for the fluid's tint.
            // Any other index goes to the colour provider with that index, at the fixed position
            // class_2338.field_10980.
            int color = key.index == -2
                    ? ClientPlatform.INSTANCE.fluidTint(
                            state.method_26227(), view, class_2338.field_10980)
                    : class_310.method_1551().method_1505()
                            .method_1697(state, view, class_2338.field_10980, key.index);
            // A provider answer of -1 becomes white; any other answer keeps only its low 24 colour
            // bits.
            return color == -1 ? 16_777_215 : color & 16_777_215;
        });
    }

    private Face[] bake(class_2680 state) {
        Face[] baked = new Face[6];
        class_3610 fluid = state.method_26227();
        // Fluid blocks without a block model use the still fluid sprite on every side.
        if (!fluid.method_15769() && state.method_26217() != class_2464.field_11458) {
            // BiomeView(null) makes colour queries during sprite choice answer white. The -2 tint
            // lets tint() apply the fluid colour per biome later.
            Face face = face(ClientPlatform.INSTANCE.fluidStill(fluid, new BiomeView(null), class_2338.field_10980), -2);
            Arrays.fill(baked, face);
            return baked;
        }
        class_1087 model = class_310.method_1551().method_1541().method_3349(state);
        class_5819 random = class_5819.method_43047();
        for (class_2350 direction : class_2350.values()) {
            // Reseeding with 42 before every quads call makes each bake of a state pick the same
            // quad.
            random.method_43052(42L);
            List<class_777> quads = ClientPlatform.INSTANCE.quads(
                    model, state, direction, random, null, null);
            // A side with no quads of its own falls back to the unculled quads whose facing
            // matches that side.
            if (quads.isEmpty()) {
                random.method_43052(42L);
                quads = ClientPlatform.INSTANCE.quads(model, state, null, random, null, null).stream()
                        .filter(q -> q.method_3358() == direction).toList();
            }
            class_777 quad = quads.isEmpty() ? null : quads.get(0);
            // The first quad wins. With no quad, the particle icon is used untinted, and a quad
            // without a tint index also gets -1.
            baked[direction.method_10146()] = quad == null
                    ? face(ClientPlatform.INSTANCE.particleIcon(model), -1)
                    : face(quad.method_35788(), quad.method_3360() ? quad.method_3359() : -1);
        }
        return baked;
    }

    private Face face(class_1058 sprite, int tint) {
        return new Face(
                sprite.method_4594(),
                sprite.method_4593(),
                sprite.method_4577(),
                sprite.method_4575(),
                average(sprite),
                tint);
    }

    static class_1058 sprite(class_2960 name) {
        return class_310.method_1551().method_1554().method_24153(class_1723.field_21668).method_4608(name);
    }

    // Mean colour of the mostly opaque texels, with the mean alpha of all texels in the top byte.
    private int average(class_1058 sprite) {
        return averages.computeIfAbsent(sprite, unused -> {
            try {
                class_1011 image = ClientPlatform.INSTANCE.originalImage(sprite.method_45851());
                int width = sprite.method_45851().method_45807(), height = sprite.method_45851().method_45815();
                long redSum = 0, greenSum = 0, blueSum = 0;
                long count = 0;
                long alphaTotal = 0;
                // Colour sums take only texels with alpha of 128 or more, while alphaTotal counts
                // every texel. For example, one opaque pure red texel plus one texel with alpha 0
                // gives alpha 127 and red 255, green 0, blue 0.
                for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
                    int abgr = image.method_4315(x, y);
                    alphaTotal += (abgr >>> 24);
                    if ((abgr >>> 24) >= 128) {
                        // Red is read from the pixel's low byte and written to bits 16 to 23 of
                        // the result, so the packed value comes out in ARGB order.
                        redSum += abgr & 255;
                        greenSum += (abgr >> 8) & 255;
                        blueSum += (abgr >> 16) & 255;
                        count++;
                    }
                }
                // Math.max keeps a zero-size sprite from dividing by zero.
                int alpha = (int) (alphaTotal / Math.max(1, (long) width * height)) << 24;
                return count == 0
                        ? alpha | 16_777_215
                        : alpha | (int) (redSum / count) << 16 | (int) (greenSum / count) << 8
                                | (int) (blueSum / count);
            } catch (RuntimeException unreadable) {
                // A sprite whose image cannot be read gets this fixed value, which is cached like
                // any other.
                return -8_355_712;
            }
        });
    }

    private record TintKey(class_2680 state, class_6880<class_1959> biome, int index) {}

    /**
     * Answers colour queries from the one wrapped biome at the queried x and z, or white when it
     * is null. Every position reads as the default state of class_2246.field_10124, with no block
     * entity and a shade of 1.
     */
    private record BiomeView(@Nullable class_6880<class_1959> biome) implements class_1920 {
        @Override public int method_23752(class_2338 pos, class_6539 resolver) {
            return biome == null ? 16_777_215
                    : resolver.getColor(biome.comp_349(), pos.method_10263(), pos.method_10260());
        }
        @Override public float method_24852(class_2350 direction, boolean shade) { return 1f; }
        @Override public class_3568 method_22336() { return class_310.method_1551().field_1687.method_22336(); }
        @Override public @Nullable class_2586 method_8321(class_2338 pos) { return null; }
        @Override public class_2680 method_8320(class_2338 pos) { return class_2246.field_10124.method_9564(); }
        @Override public class_3610 method_8316(class_2338 pos) { return class_2246.field_10124.method_9564().method_26227(); }
        @Override public int method_31605() { return 32_768; }
        @Override public int method_31607() { return -16_384; }
    }
}
