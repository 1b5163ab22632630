/*
 * Makes chunk queries for points of interest also return points stored in cubic sections. The
 * query first runs as in vanilla; then the cubic sections of the same chunk column are found
 * through CubicPoiStore and filtered with the same type predicate and occupancy.
 */
package io.lordalix.minecraft.cubic.mixin;

import io.lordalix.minecraft.cubic.CubicPoiStore;

import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.class_1923;
import net.minecraft.class_4153;
import net.minecraft.class_4156;
import net.minecraft.class_4157;
import net.minecraft.class_4158;
import net.minecraft.class_6880;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Chunk POI queries also return the points of the chunk's cubic sections. */
@Mixin(class_4153.class)
abstract class CubicPoiQueryMixin {
	/**
	 * The vanilla stream is read first and cubic points follow it. Both streams are concatenated
	 * lazily, so the cubic sections are read only when the result is consumed.
	 */
	@Inject(method = "getInChunk", at = @At("RETURN"), cancellable = true)
	private void lordalix$cubicSections(Predicate<class_6880<class_4158>> types, class_1923 chunk,
			class_4153.class_4155 occupancy, CallbackInfoReturnable<Stream<class_4156>> result) {
		// The cast relies on this store carrying CubicPoiStore. The chunk is keyed by its packed
		// long, the same key under which the storage indexes its sections by column.
		Stream<class_4156> cubic = ((CubicPoiStore) this).lordalix$cubicSections(chunk.method_8324())
			.flatMap(section -> ((class_4157) section).method_19150(types, occupancy));
		result.setReturnValue(Stream.concat(result.getReturnValue(), cubic));
	}
}
