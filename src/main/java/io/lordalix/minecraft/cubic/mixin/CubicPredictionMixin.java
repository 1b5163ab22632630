package io.lordalix.minecraft.cubic.mixin;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_638;
import net.minecraft.class_7202;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Predicted positions are keyed by their packed long, which cannot hold every cubic coordinate. The original
 * position is remembered when the server state is retained and handed back when the prediction ends.
 */
@Mixin(class_7202.class)
abstract class CubicPredictionMixin {
	@Unique
	private final Long2ObjectOpenHashMap<class_2338> lordalix$positions = new Long2ObjectOpenHashMap<>();

	@Inject(method = "retainKnownServerState", at = @At("HEAD"))
	private void lordalix$remember(class_2338 pos, class_2680 state, class_746 player, CallbackInfo info) {
		// The position is stored under the packed key that endPredictionsUpTo later looks up. A
		// later retain whose key is the same replaces the earlier entry.
		lordalix$positions.put(pos.method_10063(), pos.method_10062());
	}

	@Redirect(method = "endPredictionsUpTo", at = @At(value = "INVOKE",
			target = "Lnet/minecraft/core/BlockPos;of(J)Lnet/minecraft/core/BlockPos;"))
	private class_2338 lordalix$realPosition(long key, int sequence, class_638 level) {
		// Removing the entry hands each remembered position back once and keeps the map from
		// growing. Keys that were never remembered fall back to unpacking.
		class_2338 pos = lordalix$positions.remove(key);
		return pos != null ? pos : class_2338.method_10092(key);
	}
}
