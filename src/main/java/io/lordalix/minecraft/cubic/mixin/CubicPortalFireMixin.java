/*
 * Makes fire's portal-dimension check report true on every cubic level, so fire may light nether
 * portals there.
 */
package io.lordalix.minecraft.cubic.mixin;

import io.lordalix.minecraft.cubic.CubicLevel;

import net.minecraft.class_1937;
import net.minecraft.class_4770;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Cubic levels count as portal dimensions, so fire may light nether portals there. */
@Mixin(class_4770.class)
abstract class CubicPortalFireMixin {
	/**
	 * On non-cubic levels nothing is set, so vanilla's own answer stands.
	 */
	@Inject(method = "inPortalDimension", at = @At("HEAD"), cancellable = true)
	private static void lordalix$cubicPortals(class_1937 level, CallbackInfoReturnable<Boolean> result) {
		if (CubicLevel.of(level) != null) {
			result.setReturnValue(true);
		}
	}
}
