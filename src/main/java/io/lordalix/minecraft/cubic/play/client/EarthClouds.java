package io.lordalix.minecraft.cubic.play.client;

import com.mojang.blaze3d.systems.RenderSystem;

import io.lordalix.minecraft.cubic.Cubic;
import io.lordalix.minecraft.cubic.client.ClientCubeWorld;
import io.lordalix.minecraft.cubic.client.LevelPasses;
import io.lordalix.minecraft.cubic.play.EarthConfig;
import io.lordalix.minecraft.platform.Loader;

import java.io.IOException;
import java.util.Arrays;

import net.irisshaders.iris.Iris;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5539;
import net.minecraft.class_5636;
import net.minecraft.class_638;
import net.minecraft.class_757;
import net.minecraft.class_8251;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

/**
 * Draws the cloud deck over cubic worlds: the vanilla cloud texture on a flat mesh around the
 * camera, drifting on the wind, following the ground and fading out over high far-world tops.
 */
public final class EarthClouds {

    private EarthClouds() {
    }

    /** Whether {@code level} is a client level of the cubic Earth, whose sky this class draws. */
    public static boolean earthSky(class_5539 level) {
        return level instanceof class_638 client && Cubic.isCubic(client.method_27983());
    }

    /** Where the sky stops drawing, kept below the camera in one submersion state. */
    public static double horizon() {
        var camera = class_310.method_1551().field_1773.method_19418();
        // Only matters with the camera below HORIZON_Y + 1 in this state; e.g. at y -1000 the sky
        // stops at -1001 instead of -937.
        return camera.method_19332() && camera.method_19334() == class_5636.field_27886
                ? Math.min(HORIZON_Y, camera.method_19326().field_1351 - 1)
                : HORIZON_Y;
    }

    /** The vanilla cloud texture, recoloured white with its alpha kept. */
    private static final class_2960 TEXTURE = class_2960.method_60656("textures/environment/clouds.png");

    private static final class_2960 SOFT = class_2960.method_60655("lordalix", "earth_clouds");

    private static class_2960 softTexture;

    /**
     * Gives the recoloured copy once it is built, else the vanilla texture. Since softTexture is
     * only ever set here, the copy is attempted at most once.
     */
    private static class_2960 soft() {
        if (softTexture != null) {
            return softTexture;
        }

        softTexture = TEXTURE; // try once — a broken copy must not be re-read every frame
        var minecraft = class_310.method_1551();
        try (var in = minecraft.method_1478().open(TEXTURE)) {
            var image = class_1011.method_4309(in);
            for (var y = 0; y < image.method_4323(); y++) {
                for (var x = 0; x < image.method_4307(); x++) {
                    // OR with 0xFFFFFF sets the low three bytes to full and leaves the high byte,
                    // so every pixel turns white and keeps its alpha.
                    image.method_4305(x, y, image.method_4315(x, y) | 0xFFFFFF);
                }
            }

            minecraft.method_1531().method_4616(SOFT, new class_1043(image));
            // Set only after registration succeeds; any failure above leaves the TEXTURE fallback
            // assigned before the try.
            softTexture = SOFT;
        } catch (IOException | RuntimeException e) {
            // unreadable — fall back to the vanilla texture
        }

        return softTexture;
    }

    private static final boolean IRIS = Loader.INSTANCE.isModLoaded("iris");

    /** Sea level. */
    private static final double SEA = 63;

    /** Scale of the cloud texture: one repeat spans {@code CELL * 256} blocks at layer size 1. */
    private static final double CELL = 96;

    /** Wind, in blocks per tick. */
    private static final double WIND = 0.5;

    /** The mesh: 32×32 quads gives smooth radial fade and wind without visible polygonal edges. */
    static final int GRID = 32;

    /** The deck's height above the ground. */
    private static final double ABOVE_GROUND = 1200;

    /** Time constant, in seconds, with which the followed ground settles toward the player's feet. */
    private static final double SETTLE = 60;
    /**
     * NaN until the player first stands on ground in the level; until then the deck is placed by
     * sea level alone.
     */
    private static double ground = Double.NaN;
    private static long lastNanos;

    /** Within this many blocks over a top, the deck above it is gone entirely. */
    private static final double CLEAR = 150;

    /** The blocks over which the deck fades back in above {@code CLEAR}, to full at {@code CLEAR + CLEAR_FADE}. */
    private static final double CLEAR_FADE = 450;

    /** Whether the layered cloud volume is switched on and clouds are enabled at all. */
    public static boolean layered() {
        return Boolean.getBoolean("lordalix.clouds.layered") && EarthConfig.CLOUD_HEIGHT.get() > 0;
    }

    private static boolean layeredDrew;
    private static int layeredPass;

    /** Whether the layered volume drew within the last few level passes. */
    public static boolean layeredDrawing() {
        return layered() && drewLately(layeredDrew, layeredPass, LevelPasses.current());
    }

    /** Whether a draw at pass {@code drawn} lies at most eight passes before {@code now}. */
    static boolean drewLately(boolean drew, int drawn, int now) {
        // A negative gap, where the counter is behind the recorded pass, counts as not drawn; gaps
        // of 0 to 8 count.
        return drew && now - drawn >= 0 && now - drawn <= 8;
    }

    public static boolean render(class_638 level, Matrix4f view, Matrix4f projection, float partialTick,
                                 double camX, double camY, double camZ) {
        if (level == null || !Cubic.isCubic(level.method_27983())) {
            return false;
        }

        var height = EarthConfig.CLOUD_HEIGHT.get();
        if (height <= 0) {
            return false;
        }

        // The short-circuit keeps the Iris class from being touched when the mod is not loaded.
        if (IRIS && Iris.isPackInUseQuick()) {
            return false;
        }

        // Camera submerged: draw nothing, but still count the pass as handled.
        if (class_310.method_1551().field_1773.method_19418().method_19334() != class_5636.field_27888) {
            return true;
        }

        // If the volume declines to draw, the flat deck is drawn in the same pass instead.
        if (layered() && CloudVolume.draw(level, view, projection, partialTick, camX, camY, camZ, height)) {
            layeredDrew = true;
            layeredPass = LevelPasses.current();
            return true;
        }

        var under = followGround(level);
        // e.g. height 200 with ground at 500 gives max(263, 1700) = 1700. With no followed ground
        // the deck sits at 263.
        var deck = Double.isNaN(under) ? SEA + height : Math.max(SEA + height, under + ABOVE_GROUND);
        var y = deck - camY;

        // The mesh reaches at least six times the vertical gap so its edge stays low on the
        // horizon; e.g. a deck 2000 blocks above gives radius 12000.
        var radius = Math.max(8000.0, 6.0 * Math.abs(y));

        // Drift with the level's game time.
        var drift = ((double) level.method_8510() + partialTick) * WIND;

        // Tint follows the level's cloud colour.
        var bright = level.method_23785(partialTick);
        var r = (float) bright.field_1352;
        var g = (float) bright.field_1351;
        var b = (float) bright.field_1350;

        RenderSystem.backupProjectionMatrix();
        RenderSystem.setProjectionMatrix(projection, class_8251.field_43360);

        var modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();
        modelView.identity(); // the tessellation below is already in camera-relative space
        RenderSystem.applyModelViewMatrix();

        RenderSystem.setShader(class_757::method_34543);
        var texture = soft();
        RenderSystem.setShaderTexture(0, texture);

        // The texture must wrap: texture coordinates run past 0..1 across the deck.
        var texImage = class_310.method_1551().method_1531().method_4619(texture);
        // glTexParameteri acts on the currently bound 2D texture, so these settings must follow
        // this call with no other bind in between.
        texImage.method_23207();
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);

        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        // The deck is depth-tested but writes no depth; depthMask goes back to true after the
        // draw.
        RenderSystem.depthMask(false);

        var buffer = class_289.method_1348()
                .method_60827(class_293.class_5596.field_27382, class_290.field_1575);

        // Per-vertex clearance: the deck fades out over high far-world tops.
        var step = 2.0 * radius / GRID;
        // e.g. radius 8000 gives step 500, so each quad spans 500 blocks per side.
        var clear = clearance(deck, camX, camZ, radius, step);

        // Each layer is the same texture, rotated, scaled and shifted, at its own opacity.
        for (var layer : LAYERS) {
            // At size 1 one repeat spans 96 * 256 = 24576 blocks; the 0.7 layer repeats every
            // 17203.2.
            var period = CELL * 256 * layer.size;
            var cos = Math.cos(layer.turn);
            var sin = Math.sin(layer.turn);
            // The camera position plus drift is rotated into the layer's texture axes and reduced
            // to 0..1, so UVs stay small and keep float precision at large coordinates. vertex
            // adds the rotated offset from the camera. The wind drifts along world X before
            // rotation.
            var baseU = frac((cos * (camX + drift) - sin * camZ) / period + layer.shift);
            var baseV = frac((sin * (camX + drift) + cos * camZ) / period);

            for (var i = 0; i < GRID; i++) {
                for (var j = 0; j < GRID; j++) {
                    var x0 = -radius + i * step;
                    var z0 = -radius + j * step;
                    // 33 is GRID + 1, the row length of clear; each corner of quad (i, j) takes
                    // its own vertex's clearance.
                    vertex(buffer, view, layer, x0, y, z0, radius, period, baseU, baseV, r, g, b, clear[i * 33 + j]);
                    vertex(buffer, view, layer, x0, y, z0 + step, radius, period, baseU, baseV, r, g, b, clear[i * 33 + j + 1]);
                    vertex(buffer, view, layer, x0 + step, y, z0 + step, radius, period, baseU, baseV, r, g, b, clear[(i + 1) * 33 + j + 1]);
                    vertex(buffer, view, layer, x0 + step, y, z0, radius, period, baseU, baseV, r, g, b, clear[(i + 1) * 33 + j]);
                }
            }
        }

        // Both layers go into one buffer and one draw, the first layer before the second.
        class_286.method_43433(buffer.method_60800());
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();

        // Undone in reverse order of setup: model-view first, then the projection backed up at the
        // start.
        modelView.popMatrix();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.restoreProjectionMatrix();
        return true;
    }

    /** The deck's clearance per GRID vertex — rebuilt only when the far ground's tops or the deck move. */
    private static float[] lastClear;
    private static Object lastFar;
    private static int lastTops;
    private static double lastDeck;
    private static double lastX;
    private static double lastZ;
    private static double lastRadius;

    /**
     * Returns (GRID + 1)² factors in 0..1, with 1 where no far top lies near. The result is reused
     * while the far set (by identity), its tops version, the deck, camera x/z and radius all
     * compare exactly equal. With no world, all ones are returned and nothing is cached.
     */
    private static float[] clearance(double deck, double camX, double camZ, double radius, double step) {
        var world = ClientCubeWorld.current();

        if (world != null && lastClear != null && lastFar == world.far() && lastTops == world.far().topsVersion()
                && lastDeck == deck && lastX == camX && lastZ == camZ && lastRadius == radius) {
            return lastClear;
        }

        var clear = new float[(GRID + 1) * (GRID + 1)];
        Arrays.fill(clear, 1f);
        if (world == null) {
            return clear;
        }

        // Highest top per cell; each vertex takes the highest of the cells around it.
        var high = new int[GRID * GRID];
        // MIN_VALUE marks a cell no far top touched; vertices bordered only by such cells keep 1.
        Arrays.fill(high, Integer.MIN_VALUE);
        var left = camX - radius;
        var near = camZ - radius;
        world.far().forEachTop((x0, z0, width, top) -> Cells.raise(high, left, near, step, x0, z0, width, top));

        for (var i = 0; i <= GRID; i++) {
            for (var j = 0; j <= GRID; j++) {
                var top = Integer.MIN_VALUE;

                // Each vertex takes up to four cells around it; edge and corner vertices have
                // fewer.
                for (var ci = i - 1; ci <= i; ci++) {
                    for (var cj = j - 1; cj <= j; cj++) {
                        if (ci >= 0 && cj >= 0 && ci < GRID && cj < GRID) {
                            top = Math.max(top, high[ci * GRID + cj]);
                        }
                    }
                }

                if (top != Integer.MIN_VALUE) {
                    // e.g. deck 1700 over a top at 1100: (600 - 150) / 450 = 1, full deck. Over a
                    // top at 1500: t ≈ 0.11, about 3% opacity. At 1550 or higher, none.
                    clear[i * (GRID + 1) + j] = (float) smooth((deck - top - CLEAR) / CLEAR_FADE);
                }
            }
        }

        lastClear = clear;
        lastFar = world.far();
        lastTops = world.far().topsVersion();
        lastDeck = deck;
        lastX = camX;
        lastZ = camZ;
        lastRadius = radius;
        return clear;
    }

    /** Max-merges far-world tops into the deck's grid cells. */
    static final class Cells {
        private Cells() {
        }

        /** A far cell of {@code top} over {@code [ox, ox+size) × [oz, oz+size)}, merged into {@code high}. */
        static void raise(int[] high, double left, double near, double step, int ox, int oz, int size, int top) {
            // One cell beyond the grid's far edge.
            var past = (GRID + 1) * step;
            if (ox + size - left < 0 || ox - left >= past || oz + size - near < 0 || oz - near >= past) {
                return;
            }

            var i0 = Math.max(0, (int) Math.floor((ox - left) / step));
            // Flooring the far edge means a cell ending exactly on a boundary also raises the next
            // grid cell. e.g. left 0, step 500, ox 1200, size 600 raises cells 2 and 3.
            var i1 = Math.min(GRID - 1, (int) Math.floor((ox + size - left) / step));
            var j0 = Math.max(0, (int) Math.floor((oz - near) / step));
            var j1 = Math.min(GRID - 1, (int) Math.floor((oz + size - near) / step));

            for (var i = i0; i <= i1; i++) {
                for (var j = j0; j <= j1; j++) {
                    if (top > high[i * GRID + j]) {
                        high[i * GRID + j] = top;
                    }
                }
            }
        }
    }

    /** The ground the deck follows, settling slowly — measured where the player stands. */
    private static double followGround(class_638 level) {
        var player = class_310.method_1551().field_1724;
        var now = System.nanoTime();
        // The first call sees no elapsed time. Gaps over one second count as one, so a pause moves
        // the ground at most 1 - e^(-1/60) ≈ 1.7% of the way.
        var elapsed = lastNanos == 0 ? 0 : Math.min(1.0, (now - lastNanos) / 1e9);
        // Updated before the early returns, so time spent off the ground or out of the level is
        // not caught up later in one step.
        lastNanos = now;

        if (player == null || player.method_37908() != level) {
            return ground;
        }

        var feet = player.method_23318();
        if (!player.method_24828()) {
            // Not on the ground: hold where it is.
            return ground;
        }

        if (Double.isNaN(ground) || Math.abs(feet - ground) > 3000) {
            // First read, or a jump too large to settle toward: take the ground directly.
            ground = feet;
        } else {
            // Exponential settling: after 60 s of steady frames about 63% of the gap is closed.
            ground += (feet - ground) * (1 - Math.exp(-elapsed / SETTLE));
        }

        return ground;
    }

    /** One cloud layer: texture scale, rotation, offset and opacity. */
    private record Layer(double size, double turn, double shift, double opacity) {}

    /** The cloud layers, drawn over each other. */
    private static final Layer[] LAYERS = {
            new Layer(1.0, 0.0, 0.0, 0.55),
            new Layer(0.7, 1.9, 0.37, 0.50),
    };

    private static void vertex(class_287 buffer, Matrix4f view, Layer layer,
                               double x, double y, double z, double radius, double period,
                               double baseU, double baseV,
                               float r, float g, float b, float clear) {
        // Fade out toward the edge of the deck.
        var fade = 1 - smooth((Math.sqrt(x * x + z * z) / radius - 0.45) / 0.55);
        var cos = Math.cos(layer.turn);
        var sin = Math.sin(layer.turn);
        buffer.method_22918(view, (float) x, (float) y, (float) z)
                .method_22913((float) (baseU + (x * cos - z * sin) / period),
                        (float) (baseV + (x * sin + z * cos) / period))
                .method_22915(r, g, b, (float) (layer.opacity * fade * clear));
    }

    private static double smooth(double t) {
        t = Math.max(0, Math.min(1, t));
        // Smoothstep on a clamped input: 0 or below gives 0, 1 or above gives 1.
        return t * t * (3 - 2 * t);
    }

    private static double frac(double value) {
        // Always in [0, 1), also for negatives: -0.25 gives 0.75.
        return value - Math.floor(value);
    }

    /** Where the sky stops by default, far below the horizon. */
    public static final double HORIZON_Y = -937;

}
