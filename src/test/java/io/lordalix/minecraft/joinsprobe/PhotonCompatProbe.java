/*
 * Mixin that adds an "adapt" entry with the root directory to JoinsChecks.CALLS whenever
 * PhotonCompat.adapt starts. It takes a CallbackInfoReturnable because adapt returns a Path, and
 * since it sets no return value, adapt still computes its own result.
 */
package io.lordalix.minecraft.joinsprobe;

import io.lordalix.minecraft.JoinsChecks;
import io.lordalix.minecraft.cubic.client.PhotonCompat;

import java.nio.file.Path;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Test only: tells JoinsChecks that PhotonCompat.adapt ran, for which directory. */
@Mixin(value = PhotonCompat.class, remap = false)
abstract class PhotonCompatProbe {

    @Inject(method = "adapt", at = @At("HEAD"), remap = false)
    private static void lordalix$probe(Path root, CallbackInfoReturnable<Path> result) {
        JoinsChecks.CALLS.add(new JoinsChecks.Call("adapt", root));
    }
}
