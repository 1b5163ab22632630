package io.lordalix.minecraft.cubic.mixin;

import io.lordalix.minecraft.cubic.client.CubicClient;
import io.lordalix.minecraft.cubic.client.LevelPasses;
import io.lordalix.minecraft.cubic.client.PerformanceDiagnostics;

import net.minecraft.class_757;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Starts a new level pass at the head of each level render, and a new frame at the head of each frame. */
@Mixin(class_757.class)
abstract class CubicLevelPassMixin {

    @Inject(method = "renderLevel", at = @At("HEAD"))
    private void lordalix$levelPass(final class_9779 deltaTracker, final CallbackInfo info) {
        // At HEAD, so both calls run before any level drawing. levelPass always precedes begin.
        CubicClient.levelPass();
        LevelPasses.begin();
    }

    /** Once per rendered frame, before its level passes: the frame's time, then the frame for the level passes. */
    @Inject(method = "render", at = @At("HEAD"))
    private void lordalix$frame(final class_9779 deltaTracker, final boolean renderLevel, final CallbackInfo info) {
        PerformanceDiagnostics.frame();
        CubicClient.frame();
    }
}
