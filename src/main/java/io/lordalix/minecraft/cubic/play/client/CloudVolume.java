/*
 * Draws the cloud bands as a single full-screen quad with a custom shader. The shader reads scene
 * depth, optional far depth, three density textures painted from CloudField and a 64x64x64 noise
 * volume. draw returns false before binding or drawing anything when the shader is unavailable or
 * no scene depth copy exists. The shader, the textures and the noise volume are cached in static
 * fields and built on first use, and the shader is rebuilt whenever the game's base shader
 * instance changes. Cull, blend, depth, shader state and the unit-5 3D texture and sampler are
 * saved before drawing and restored in a finally block.
 */
package io.lordalix.minecraft.cubic.play.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import io.lordalix.minecraft.LordaLixMod;
import io.lordalix.minecraft.cubic.client.FarRenderer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1060;
import net.minecraft.class_243;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5912;
import net.minecraft.class_5944;
import net.minecraft.class_638;
import net.minecraft.class_757;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;
import org.lwjgl.system.MemoryUtil;

/**
 * Draws the layered cloud bands as a full-screen shader pass.
 */
final class CloudVolume {
    /**
     * Holds one registered texture id per density kind 0..2, filled lazily by texture().
     */
    private static final class_2960[] textures = new class_2960[3];
    private static class_5944 shader;
    /**
     * The base shader instance that shader was built against; a different instance forces a
     * rebuild.
     */
    private static class_5944 baseShader;
    /**
     * Set after a failed load so loading is not retried every frame until the base shader changes.
     */
    private static boolean shaderFailed;
    /**
     * GL name of the 3D noise texture, where 0 means it has not been created yet.
     */
    private static int noiseTexture;
    private static final int TEXTURE_SIZE = 256;
    /**
     * Must match GL_TEXTURE5 in draw, because configure tells the shader to sample NoiseVolume
     * from this unit.
     */
    private static final int NOISE_UNIT = 5;

    private CloudVolume() {
    }

    /**
     * Matching ignores case, and any other value, "high" included, gives 24. configure later
     * clamps the result to 8..32.
     */
    static int steps(final String quality) {
        return switch (quality.toLowerCase(Locale.ROOT)) {
            case "cinematic" -> 32;
            case "balanced" -> 16;
            default -> 24;
        };
    }

    /**
     * Falls back to 0.72 for unparsable text, null or a non-finite number such as NaN; otherwise
     * the value is clamped, so "1.5" becomes 0.98.
     */
    static float opacity(final String value) {
        try {
            final double parsed = Double.parseDouble(value);
            return Double.isFinite(parsed) ? (float) Math.clamp(parsed, 0.20, 0.98) : 0.72f;
        } catch (final NumberFormatException | NullPointerException ignored) {
            return 0.72f;
        }
    }
    /**
     * Returns true only when the quad was drawn. height is the configured cloud height passed to
     * CloudField.bands.
     */
    static boolean draw(
            final class_638 level,
            final Matrix4f view,
            final Matrix4f projection,
            final float partialTick,
            final double camX,
            final double camY,
            final double camZ,
            final int height
    ) {
        final class_5944 cloud = shader();
        if (cloud == null) {
            return false;
        }
        final int depth = CloudDepth.SCENE.texture();
        if (depth == 0) {
            return false;
        }

        // A far depth of 0 means no far pass; FarDepth then receives the scene depth so the
        // sampler still has a texture, and UseFarDepth is set to 0.
        final int farDepth = CloudDepth.FAR.texture();
        final FarRenderer far = CloudDepth.far();
        final class_243 colour = level.method_23785(partialTick);
        final double ticks = (double) level.method_8510() + partialTick;
        // The sun direction sent below is (-sin, cos, 0.20) of this angle, which the code treats
        // as a fraction of a full turn.
        final double angle = level.method_30274(partialTick) * Math.PI * 2.0;
        configure(cloud, view, projection, camX, camY, camZ, ticks, height,
                (float) colour.field_1352, (float) colour.field_1351, (float) colour.field_1350,
                (float) -Math.sin(angle), (float) Math.cos(angle), 0.20f,
                steps(System.getProperty("lordalix.clouds.quality", "high")),
                opacity(System.getProperty("lordalix.clouds.opacity", "0.72")),
                level.method_8430(partialTick), far == null ? 0.0f : far.curvature());

        final class_1060 textureManager = class_310.method_1551().method_1531();
        // texture(0) goes to shader texture slot 0, and kinds 1 and 2 are bound by GL id to
        // Weather1 and Weather2.
        RenderSystem.setShaderTexture(0, texture(0));
        cloud.method_34583("Weather1", textureManager
                .method_4619(texture(1)).method_4624());
        cloud.method_34583("Weather2", textureManager
                .method_4619(texture(2)).method_4624());
        cloud.method_34583("SceneDepth", depth);
        cloud.method_34583("FarDepth", farDepth != 0 ? farDepth : depth);
        cloud.method_35785("UseFarDepth").method_1251(farDepth != 0 ? 1.0f : 0.0f);
        // Uses the far renderer's projection when one exists and the game projection otherwise.
        cloud.method_35785("FarInvProjection").method_1250(new Matrix4f(
                CloudDepth.FAR.projection(projection)).invert());

        // The enable flags, the depth write mask and the active unit are recorded here so the
        // finally block can put them back.
        final boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        final boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        final boolean depthTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        final boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        final int active = GlStateManager._getActiveTexture();
        GlStateManager._activeTexture(GL13.GL_TEXTURE5);
        final int previousVolume = GL11.glGetInteger(GL12.GL_TEXTURE_BINDING_3D);
        final int previousSampler = GL11.glGetInteger(GL33.GL_SAMPLER_BINDING);
        // Unbinding any sampler object lets the noise texture's own linear and repeat parameters
        // take effect.
        GL33.glBindSampler(NOISE_UNIT, 0);
        // createNoiseTexture binds the new texture itself while unit 5 is active, so only an
        // existing texture needs binding here.
        if (noiseTexture == 0) {
            noiseTexture = createNoiseTexture();
        } else {
            GL11.glBindTexture(GL12.GL_TEXTURE_3D, noiseTexture);
        }
        GlStateManager._activeTexture(active);

        final class_5944 previousShader = RenderSystem.getShader();
        // Culling is off so the quad's winding cannot hide it, and with the depth test and depth
        // writes off the quad is never rejected and leaves the depth buffer unchanged.
        RenderSystem.setShader(() -> cloud);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        try {
            // Four corners span clip space from -1 to 1, with UVs 0..1 and opaque white colour, in
            // the same vertex format the shader was loaded with.
            final class_287 buffer = class_289.method_1348()
                    .method_60827(class_293.class_5596.field_27382, class_290.field_1575);
            buffer.method_22912(-1.0f, -1.0f, 0.0f).method_22913(0.0f, 0.0f).method_1336(255, 255, 255, 255);
            buffer.method_22912(1.0f, -1.0f, 0.0f).method_22913(1.0f, 0.0f).method_1336(255, 255, 255, 255);
            buffer.method_22912(1.0f, 1.0f, 0.0f).method_22913(1.0f, 1.0f).method_1336(255, 255, 255, 255);
            buffer.method_22912(-1.0f, 1.0f, 0.0f).method_22913(0.0f, 1.0f).method_1336(255, 255, 255, 255);
            class_286.method_43433(buffer.method_60800());
        } finally {
            // Unit 5 must be active again before its previous 3D texture binding can be restored.
            GlStateManager._activeTexture(GL13.GL_TEXTURE5);
            GL11.glBindTexture(GL12.GL_TEXTURE_3D, previousVolume);
            GL33.glBindSampler(NOISE_UNIT, previousSampler);
            GlStateManager._activeTexture(active);
            RenderSystem.depthMask(depthMask);
            if (cull) RenderSystem.enableCull(); else RenderSystem.disableCull();
            if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
            if (depthTest) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
            RenderSystem.setShader(() -> previousShader);
        }
        return true;
    }

    /**
     * On failure this returns null, and it stays null until the base shader instance changes and
     * clears shaderFailed. Replacing a built shader closes the old one first.
     */
    private static class_5944 shader() {
        final class_5944 base = class_757.method_34543();
        if (base != baseShader) {
            if (shader != null) {
                shader.close();
            }
            shader = null;
            baseShader = base;
            shaderFailed = false;
        }
        if (shader == null && !shaderFailed) {
            try {
                shader = load(class_310.method_1551().method_1478());
            } catch (final IOException | RuntimeException failure) {
                shaderFailed = true;
                LordaLixMod.LOGGER.warn("The layered cloud shader could not load; using the plain cloud deck", failure);
            }
        }
        return shader;
    }

    private static class_5944 load(final class_5912 resources) throws IOException {
        // Only files under shaders/core/lordalix_weather are redirected to the lordalix
        // namespace; all other lookups resolve as given.
        return new class_5944(location -> resources.method_14486(
                location.method_12832().startsWith("shaders/core/lordalix_weather")
                        ? class_2960.method_60655("lordalix", location.method_12832())
                        : location), "lordalix_weather", class_290.field_1575);
    }

    /**
     * Builds the texture once per kind and then returns the cached id. Each texel samples density
     * at its centre, for example (0 + 0.5) / 256 for the first column, and stores it as alpha over
     * white. For instance, a density of 0.5 rounds to alpha 128, giving 0x80FFFFFF.
     */
    private static class_2960 texture(final int kind) {
        class_2960 id = textures[kind];
        if (id != null) {
            return id;
        }
        final class_1011 image = new class_1011(TEXTURE_SIZE, TEXTURE_SIZE, false);
        for (int y = 0; y < TEXTURE_SIZE; y++) {
            for (int x = 0; x < TEXTURE_SIZE; x++) {
                final int alpha = (int) Math.round(
                        CloudField.density(kind, (x + 0.5) / TEXTURE_SIZE, (y + 0.5) / TEXTURE_SIZE) * 255.0);
                image.method_4305(x, y, (alpha << 24) | 0x00FFFFFF);
            }
        }
        id = class_2960.method_60655("lordalix", "weather_cloud_" + kind);
        final class_1060 textureManager = class_310.method_1551().method_1531();
        textureManager.method_4616(id, new class_1043(image));
        textureManager.method_4619(id).method_23207();
        // These parameter calls act on whichever 2D texture is currently bound, so they rely on
        // method_23207 having just been called on the new id. Repeat wrapping suits density
        // because it tiles over the unit square.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        textures[kind] = id;
        return id;
    }

    /**
     * Allocates 262144 bytes, one red byte per voxel, and leaves the new texture bound on the
     * active unit. The native buffer is freed even if the upload throws.
     */
    private static int createNoiseTexture() {
        final int texture = GL11.glGenTextures();
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, texture);
        final ByteBuffer bytes = MemoryUtil.memAlloc(64 * 64 * 64);
        try {
            CloudWeather.writeNoise(bytes);
            // Flipping rewinds the buffer over the bytes writeNoise has just written, because the
            // upload reads from the position up to the limit.
            bytes.flip();
            GL12.glTexImage3D(GL12.GL_TEXTURE_3D, 0, GL30.GL_R8, 64, 64, 64, 0,
                    GL11.GL_RED, GL11.GL_UNSIGNED_BYTE, bytes);
            GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
            GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT);
            GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL12.GL_TEXTURE_WRAP_R, GL11.GL_REPEAT);
        } finally {
            MemoryUtil.memFree(bytes);
        }
        return texture;
    }

    /**
     * World positions and time are reduced to fractions of large periods before they are sent as
     * floats, so uniforms stay small even far from the origin. Example: x = 3,000,000 gives
     * frac(3e6 / 1.28e6) = 0.34375 for WeatherPhase.
     */
    private static void configure(
            final class_5944 shader,
            final Matrix4f view,
            final Matrix4f projection,
            final double x,
            final double y,
            final double z,
            final double ticks,
            final double height,
            final float r,
            final float g,
            final float b,
            final float sunX,
            final float sunY,
            final float sunZ,
            final int steps,
            final float opacity,
            final float rain,
            final float curvature
    ) {
        shader.method_35785("SkyInvProjection").method_1250(new Matrix4f(projection).invert());
        shader.method_35785("SkyInvView").method_1250(new Matrix4f(view).invert());
        shader.method_35785("CameraHeight").method_1251((float) y);
        shader.method_35785("CloudLight").method_1249(r, g, b);
        shader.method_35785("SunDirection").method_1249(sunX, sunY, sunZ);
        shader.method_35785("MarchSteps").method_35649(Math.clamp(steps, 8, 32));
        shader.method_35785("MaxOpacity").method_1251(opacity);
        shader.method_35785("Curvature").method_1251(curvature);
        shader.method_35785("NoiseVolume").method_35649(NOISE_UNIT);
        shader.method_35785("WeatherPhase")
                .method_1254((float) CloudWeather.frac(x / 1_280_000.0), (float) CloudWeather.frac(z / 1_280_000.0),
                        (float) CloudWeather.frac(ticks / 768_000.0),
                        Math.clamp(rain, 0.0f, 1.0f) * 0.20f);
        final CloudField.Band[] bands = CloudField.bands(height);
        for (int i = 0; i < bands.length; i++) {
            final CloudField.Band band = bands[i];
            shader.method_35785("Band" + i).method_1254((float) band.height(), (float) band.thickness(),
                    (float) band.period(), (float) band.opacity());
            // Each band rotates the camera's x and z by its turn, adds drift of ticks times wind
            // (0.23 of that drift on the second axis), and wraps the result by the band period.
            final double c = Math.cos(band.turn());
            final double s = Math.sin(band.turn());
            shader.method_35785("Phase" + i).method_1255(
                    (float) CloudWeather.frac((c * x - s * z + ticks * band.wind()) / band.period()),
                    (float) CloudWeather.frac((s * x + c * z + ticks * band.wind() * 0.23) / band.period()));
        }
        // Two noise offsets wrap every 18000 and 4500 blocks on all three axes.
        shader.method_35785("NoisePhase0")
                .method_1249((float) CloudWeather.frac(x / 18_000.0), (float) CloudWeather.frac(y / 18_000.0),
                        (float) CloudWeather.frac(z / 18_000.0));
        shader.method_35785("NoisePhase1")
                .method_1249((float) CloudWeather.frac(x / 4_500.0), (float) CloudWeather.frac(y / 4_500.0),
                        (float) CloudWeather.frac(z / 4_500.0));
    }
}
