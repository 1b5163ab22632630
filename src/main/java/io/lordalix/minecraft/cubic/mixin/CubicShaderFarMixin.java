package io.lordalix.minecraft.cubic.mixin;

import io.lordalix.minecraft.cubic.client.ClientCubeWorld;
import io.lordalix.minecraft.cubic.client.FarLod;
import io.lordalix.minecraft.cubic.client.FarRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The render distance Iris reports on cubic worlds: widened to the far terrain's fog end when the far terrain
 * is not replaced by an LOD mod, narrowed to the near reach while the LOD mod is active.
 * 'require = 0' keeps the injection optional when Iris is absent.
 */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.uniforms.CameraUniforms", remap = false)
abstract class CubicShaderFarMixin {
	@Inject(method = "getRenderDistanceInBlocks", at = @At("RETURN"), cancellable = true, require = 0, remap = false)
	private static void lordalix$farTerrainReach(CallbackInfoReturnable<Integer> result) {
		// Outside a cubic world the distance Iris computed is returned unchanged.
		if (ClientCubeWorld.current() == null) {
			return;
		}
		if (!FarLod.replacesFar()) {
			// This only widens the value. A fog end of 512.7 truncates to 512, and a larger
			// reported distance is kept.
			result.setReturnValue(Math.max(result.getReturnValueI(), (int) FarRenderer.fogEnd()));
		} else if (FarLod.dhActive()) {
			// This only narrows the value. When replacesFar is true but dhActive is false, the
			// value stays as reported.
			result.setReturnValue(Math.min(result.getReturnValueI(), (int) FarLod.nearReach()));
		}
	}
}
