package io.lordalix.minecraft.cubic.mixin;

import io.lordalix.minecraft.cubic.portal.CubicPortals;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2423;
import net.minecraft.class_3218;
import net.minecraft.class_5454;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Portals used in the nether may lead to a destination chosen by {@link CubicPortals}; when it offers none,
 * vanilla's destination search runs.
 */
@Mixin(class_2423.class)
abstract class CubicPortalMixin {
	@Inject(method = "getPortalDestination", at = @At("HEAD"), cancellable = true)
	private void lordalix$toCubic(class_3218 level, class_1297 entity, class_2338 pos,
			CallbackInfoReturnable<class_5454> result) {
		// Any level key other than field_25180 leaves vanilla's destination search untouched.
		if (level.method_27983() != class_1937.field_25180) {
			return;
		}
		class_5454 transition = CubicPortals.fromNether(level, entity, pos);
		// A null transition lets vanilla's search run. Otherwise the chosen transition is returned
		// and vanilla is skipped.
		if (transition != null) {
			result.setReturnValue(transition);
		}
	}
}
