package io.lordalix.minecraft.fabric.mixin;

import com.mojang.blaze3d.systems.RenderSystem;

import io.lordalix.minecraft.cubic.client.CubicClient;

import net.minecraft.class_4184;
import net.minecraft.class_638;
import net.minecraft.class_758;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Fog colour and distance hooks. */
@Mixin(class_758.class)
abstract class FogRendererHooksMixin {

    @Shadow private static float field_4034;
    @Shadow private static float field_4033;
    @Shadow private static float field_4032;

    /** Scales the static fog colour by the water fog light, just after the
     *  second {@code clearColor} call in {@code setupColor}, and sets the clear colour again. */
    @Inject(method = "setupColor",
            at = @At(value = "INVOKE",
                     target = "Lcom/mojang/blaze3d/systems/RenderSystem;clearColor(FFFF)V",
                     ordinal = 1, shift = At.Shift.AFTER))
    private static void lordalix$fogColour(class_4184 camera, float partialTick, class_638 level,
                                                int renderDistance, float darken, CallbackInfo ci) {
        float light = CubicClient.waterFogLight(camera);
        // A factor of exactly 1 would leave the colour unchanged, so the multiply is skipped.
        if (light == 1.0f) return;
        // Scaling is in place on the static colour, for example 0.8 with light 0.5 becomes 0.4.
        // The second clearColor has already taken the unscaled colour, so it is set again.
        field_4034 *= light;
        field_4033 *= light;
        field_4032 *= light;
        RenderSystem.clearColor(field_4034, field_4033, field_4032, 0.0f);
    }

    /**
     * TAIL runs after setupFog has set its own values, so these override them.
     */
    @Inject(method = "setupFog", at = @At("TAIL"))
    private static void lordalix$fog(class_4184 camera, class_758.class_4596 fogMode, float farPlaneDistance,
                                          boolean shouldCreateFog, float partialTick, CallbackInfo ci) {
        float[] fog = CubicClient.fog(fogMode, camera.method_19334(), camera, farPlaneDistance);
        // A null result keeps the vanilla fog start and end.
        if (fog == null) return;
        // fog[0] is the start and fog[1] the end, so the array needs at least two entries.
        RenderSystem.setShaderFogStart(fog[0]);
        RenderSystem.setShaderFogEnd(fog[1]);
    }
}
