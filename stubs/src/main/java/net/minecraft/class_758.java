// Stand-in for Minecraft's BackgroundRenderer (intermediary class_758): the fog colour (sky blue, or water blue under water) and fog range; GL calls do nothing.
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

public final class class_758 {
    private static float field_4034;
    private static float field_4033;
    private static float field_4032;

    private class_758() {
    }

    public static void method_3210(class_4184 camera, float tickDelta, class_638 world, int viewDistance,
            float skyDarkness) {
        boolean water = camera.method_19334() == class_5636.field_27886;
        field_4034 = water ? 0.02F : 0.62F;
        field_4033 = water ? 0.07F : 0.76F;
        field_4032 = water ? 0.25F : 1.0F;
        RenderSystem.clearColor(field_4034, field_4033, field_4032, 0.0F);
        field_4034 *= 1.0F - skyDarkness;
        field_4033 *= 1.0F - skyDarkness;
        field_4032 *= 1.0F - skyDarkness;
        RenderSystem.clearColor(field_4034, field_4033, field_4032, 0.0F);
    }

    public static void method_3211(class_4184 camera, class_4596 fogType, float viewDistance, boolean thickFog,
            float tickDelta) {
        float end = thickFog ? viewDistance / 2.0F : viewDistance;
        // Terrain fog starts a tenth of the end, at most 64, before it (end 256: start 230.4); the
        // game also keeps that gap at least 4.
        RenderSystem.setShaderFogStart(fogType == class_4596.field_20945 ? 0.0F : end - Math.min(end * 0.1F, 64.0F));
        RenderSystem.setShaderFogEnd(end);
    }

    /** The sky's fog or the terrain's. */
    public enum class_4596 {
        field_20945,
        field_20946
    }
}
