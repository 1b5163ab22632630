/*
 * Calls CubicClient.render at five points in a class_761 frame, each tagged with its own
 * CubicClient.Stage. Two follow section layers, two run just before the profiler switches to
 * blockentities and to destroyProgress in renderLevel, and one follows the particle engine. Every
 * call passes a camera, the frustum from lordalix$frustum, the hooked method's two Matrix4f
 * arguments, a fresh class_4587 and the float from method_60637(false). Priority 1100, above the
 * default of 1000, sets where this mixin falls among mixins applied to class_761.
 */
package io.lordalix.minecraft.fabric.mixin;

import io.lordalix.minecraft.cubic.client.CubicClient;

import net.minecraft.class_1921;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4604;
import net.minecraft.class_757;
import net.minecraft.class_761;
import net.minecraft.class_765;
import net.minecraft.class_9779;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Render stage hooks inside the level renderer. */
@Mixin(value = class_761.class, priority = 1100)
abstract class LevelRendererStagesMixin {

    /**
     * renderSectionLayer receives neither a camera nor a method_60637 source, so the layer hook
     * takes both from this field.
     */
    @Shadow @Final private class_310 field_4088;
    @Shadow private class_4604 field_27740;
    @Shadow private class_4604 field_4056;

    // Prefers the second frustum field when it is set.
    private class_4604 lordalix$frustum() {
        // field_4056 is used whenever it is non-null, and otherwise field_27740 is returned; if
        // both are null, render receives null.
        return field_4056 != null ? field_4056 : field_27740;
    }

    // After the two section layers that have a stage; other layers are ignored.
    @Inject(method = "renderSectionLayer", at = @At("RETURN"))
    private void lordalix$afterLayer(class_1921 renderType, double camX, double camY, double camZ,
                                          Matrix4f modelView, Matrix4f projection, CallbackInfo ci) {
        // Render types are compared by identity with the objects that method_23581 and
        // method_23583 return, so only those exact instances select a stage.
        CubicClient.Stage stage;
        if (renderType == class_1921.method_23581())
            stage = CubicClient.Stage.AFTER_CUTOUT_BLOCKS;
        else if (renderType == class_1921.method_23583())
            stage = CubicClient.Stage.AFTER_TRANSLUCENT_BLOCKS;
        else
            return;
        // A new class_4587 is created for each call, so no state on it carries from one stage to
        // the next.
        CubicClient.render(stage, field_4088.field_1773.method_19418(), lordalix$frustum(),
                           modelView, projection, new class_4587(), field_4088.method_60646().method_60637(false));
    }

    /**
     * INVOKE_STRING matches only the popPush call whose constant is "blockentities", and the hook
     * runs just before that call.
     */
    @Inject(method = "renderLevel",
            at = @At(value = "INVOKE_STRING",
                     target = "Lnet/minecraft/util/profiling/ProfilerFiller;popPush(Ljava/lang/String;)V",
                     args = "ldc=blockentities"))
    private void lordalix$afterEntities(class_9779 delta, boolean shouldReg, class_4184 camera,
                                             class_757 renderer, class_765 lightTexture,
                                             Matrix4f frustumMat, Matrix4f projMat, CallbackInfo ci) {
        CubicClient.render(CubicClient.Stage.AFTER_ENTITIES, camera, lordalix$frustum(),
                           frustumMat, projMat, new class_4587(),
                           delta.method_60637(false));
    }

    // At the switch to the destroy-progress profiler section.
    @Inject(method = "renderLevel",
            at = @At(value = "INVOKE_STRING",
                     target = "Lnet/minecraft/util/profiling/ProfilerFiller;popPush(Ljava/lang/String;)V",
                     args = "ldc=destroyProgress"))
    private void lordalix$afterBlockEntities(class_9779 delta, boolean shouldReg, class_4184 camera,
                                                  class_757 renderer, class_765 lightTexture,
                                                  Matrix4f frustumMat, Matrix4f projMat, CallbackInfo ci) {
        // The renderLevel hooks run in the order their matched calls occur inside renderLevel, not
        // in the order they are declared here.
        CubicClient.render(CubicClient.Stage.AFTER_BLOCK_ENTITIES, camera, lordalix$frustum(),
                           frustumMat, projMat, new class_4587(),
                           delta.method_60637(false));
    }

    // Right after the particle engine has rendered.
    @Inject(method = "renderLevel",
            at = @At(value = "INVOKE", shift = At.Shift.AFTER,
                     target = "Lnet/minecraft/client/particle/ParticleEngine;render(Lnet/minecraft/client/renderer/LightTexture;Lnet/minecraft/client/Camera;F)V"))
    private void lordalix$afterParticles(class_9779 delta, boolean shouldReg, class_4184 camera,
                                              class_757 renderer, class_765 lightTexture,
                                              Matrix4f frustumMat, Matrix4f projMat, CallbackInfo ci) {
        // The target gives render's full descriptor, so only the overload taking a LightTexture, a
        // Camera and a float is matched.
        CubicClient.render(CubicClient.Stage.AFTER_PARTICLES, camera, lordalix$frustum(),
                           frustumMat, projMat, new class_4587(),
                           delta.method_60637(false));
    }
}
