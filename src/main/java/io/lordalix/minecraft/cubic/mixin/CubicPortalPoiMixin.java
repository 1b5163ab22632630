/*
 * On cubic levels, block changes where a nether portal block is the old or new state go to
 * CubicPortals.blockChanged instead of the level's vanilla handler. Every other change is left to
 * vanilla.
 */
package io.lordalix.minecraft.cubic.mixin;

import io.lordalix.minecraft.cubic.CubicLevel;
import io.lordalix.minecraft.cubic.portal.CubicPortals;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** On cubic levels, nether portal block changes are handled by {@link CubicPortals} instead of vanilla's update. */
@Mixin(class_3218.class)
abstract class CubicPortalPoiMixin {
	@Inject(method = "onBlockStateChange", at = @At("HEAD"), cancellable = true)
	private void lordalix$cubicPortal(class_2338 pos, class_2680 old, class_2680 now, CallbackInfo info) {
		class_3218 self = (class_3218) (Object) this;
		// The change is intercepted on a cubic level when a portal block is placed, removed or
		// replaced by another portal state.
		if (CubicLevel.of(self) == null || !(old.method_27852(class_2246.field_10316) || now.method_27852(class_2246.field_10316))) {
			return;
		}
		CubicPortals.blockChanged(self, pos, old, now);
		// Cancelling skips the whole vanilla method for this change, so CubicPortals alone handles
		// it.
		info.cancel();
	}
}
