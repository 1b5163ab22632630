/*
 * Passes each newly built Iris ProgramSet, with its pack directory and source lookup, to
 * FarPackPatch.capture, which keeps what it needs for later patching. Injecting at the
 * constructor's RETURN means the set is fully built first.
 */
package io.lordalix.minecraft.cubic.mixin;

import io.lordalix.minecraft.cubic.client.FarPackPatch;

import java.util.function.Function;

import net.irisshaders.iris.shaderpack.ShaderPack;
import net.irisshaders.iris.shaderpack.include.AbsolutePackPath;
import net.irisshaders.iris.shaderpack.programs.ProgramSet;
import net.irisshaders.iris.shaderpack.properties.ShaderProperties;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands every program set Iris builds, with its directory and source lookup, to the far pack patch.
 */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.shaderpack.programs.ProgramSet", remap = false)
abstract class CubicIrisProgramSetMixin {

    /**
     * The constructor's parameter list must match for the injection to bind. Only the directory
     * and sources are forwarded.
     */
    @Inject(method = "<init>", at = @At("RETURN"), require = 0, remap = false)
    private void lordalix$keepVoxyPatch(final AbsolutePackPath directory, final Function<AbsolutePackPath, String> sources,
            final ShaderProperties properties, final ShaderPack pack, final CallbackInfo info) {
        // The double cast is needed because the mixin class is not a ProgramSet at compile time,
        // though at runtime this is the set.
        FarPackPatch.capture((ProgramSet) (Object) this, directory, sources);
    }
}
