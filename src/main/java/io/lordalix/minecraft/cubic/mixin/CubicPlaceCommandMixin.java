/*
 * Changes how `/place` works on cubic levels, and leaves every other level to vanilla. The
 * structure path replaces the vanilla method entirely. It finds a structure start through the
 * cubic generator, loads cubes over the start's chunk rectangle, places the start chunk by chunk,
 * then reports success. The feature, jigsaw and template paths replace only vanilla's checkLoaded
 * call, swapping it for a band of cube layers fitted to each kind. All four paths pass through
 * lordalix$load, which throws before loading any cube, so a failed command loads nothing.
 */
package io.lordalix.minecraft.cubic.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import io.lordalix.minecraft.cubic.CubeWorld;
import io.lordalix.minecraft.cubic.CubicLevel;
import io.lordalix.minecraft.cubic.ServerCubeWorld;

import net.minecraft.class_1923;
import net.minecraft.class_2168;
import net.minecraft.class_2262;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2794;
import net.minecraft.class_3195;
import net.minecraft.class_3218;
import net.minecraft.class_3341;
import net.minecraft.class_3449;
import net.minecraft.class_3499;
import net.minecraft.class_6852;
import net.minecraft.class_6880;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** `/place` on cubic levels: cubes over the target's vertical band are loaded instead of vanilla's chunk check. */
@Mixin(class_6852.class)
abstract class CubicPlaceCommandMixin {
	/**
	 * Thrown by the structure path when the generator yields no structure view or no start for the
	 * target's chunk.
	 */
	@Shadow
	@Final
	private static SimpleCommandExceptionType field_39092;

	/** How far below the target block a placed feature is given loaded cubes. */
	@Unique
	private static final int LORDALIX$FEATURE_BELOW = 16;

	/** How far above the target block a placed feature is given loaded cubes. */
	@Unique
	private static final int LORDALIX$FEATURE_ABOVE = 47;

	/**
	 * Returning without a value lets vanilla run on non-cubic levels. On cubic levels setting the
	 * result cancels vanilla, and any CommandSyntaxException from here escapes to the command.
	 */
	@Inject(method = "placeStructure", at = @At("HEAD"), cancellable = true)
	private static void lordalix$cubicStructure(class_2168 source, class_6880.class_6883<class_3195> structure,
			class_2338 pos, CallbackInfoReturnable<Integer> result) throws CommandSyntaxException {
		class_3218 level = source.method_9225();
		if (!(CubicLevel.of(level) instanceof ServerCubeWorld cubes)) {
			return;
		}
		class_2794 view = cubes.generator().structureView();
		// Shifting right by 4 turns block x and z into chunk indices, flooring negatives: x = -1
		// gives chunk -1 and x = 17 gives chunk 1.
		class_3449 start = cubes.generator().placedStructure(structure.comp_349(), pos.method_10263() >> 4, pos.method_10260() >> 4);
		if (view == null || start == null) {
			throw field_39092.create();
		}
		class_3341 box = start.method_14969();
		// Chunk corners come from the start's bounding box. A box spanning x -20..40 gives chunks
		// -2..2, so five columns.
		class_1923 from = new class_1923(box.method_35415() >> 4, box.method_35417() >> 4);
		class_1923 to = new class_1923(box.method_35418() >> 4, box.method_35420() >> 4);
		// The box's two remaining bounds serve as the band's minY and maxY. Cubes are loaded
		// before placement so that the chunks placed below exist.
		lordalix$load(cubes, pos, from, to, box.method_35416(), box.method_35419());
		// Each chunk gets a clip box covering its own columns and the full CubeWorld.MIN_Y..MAX_Y,
		// so only the world limits cut the structure vertically.
		class_1923.method_19281(from, to).forEach(chunk -> start.method_14974(level, level.method_27056(),
			view, level.method_8409(), new class_3341(chunk.method_8326(), CubeWorld.MIN_Y, chunk.method_8328(),
			chunk.method_8327(), CubeWorld.MAX_Y, chunk.method_8329()), chunk));
		String id = structure.method_40237().method_29177().toString();
		source.method_9226(() -> class_2561.method_43469("commands.place.structure.success",
			id, pos.method_10263(), pos.method_10264(), pos.method_10260()), true);
		// A return value of 1 reports one success to the command dispatcher.
		result.setReturnValue(1);
	}

	/**
	 * Band from 16 below to 47 above the target. For y = 100 that is 84..147, which is cube layers
	 * 5..9. For y = 16 it is 0..63, which is only layers 0..3.
	 */
	@WrapOperation(method = "placeFeature", at = @At(value = "INVOKE",
			target = "Lnet/minecraft/server/commands/PlaceCommand;checkLoaded(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/level/ChunkPos;Lnet/minecraft/world/level/ChunkPos;)V"))
	private static void lordalix$cubicFeature(class_3218 level, class_1923 from, class_1923 to,
			Operation<Void> original, @Local(argsOnly = true) class_2338 pos) throws CommandSyntaxException {
		if (CubicLevel.of(level) instanceof ServerCubeWorld cubes) {
			lordalix$load(cubes, pos, from, to, pos.method_10264() - LORDALIX$FEATURE_BELOW,
				pos.method_10264() + LORDALIX$FEATURE_ABOVE);
		} else {
			// Non-cubic levels keep vanilla's loaded check with the same chunk corners.
			original.call(level, from, to);
		}
	}

	/**
	 * minY and maxY are both the target's y, so only the target's cube layer is loaded in each
	 * column.
	 */
	@WrapOperation(method = "placeJigsaw", at = @At(value = "INVOKE",
			target = "Lnet/minecraft/server/commands/PlaceCommand;checkLoaded(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/level/ChunkPos;Lnet/minecraft/world/level/ChunkPos;)V"))
	private static void lordalix$cubicJigsaw(class_3218 level, class_1923 from, class_1923 to,
			Operation<Void> original, @Local(argsOnly = true) class_2338 pos) throws CommandSyntaxException {
		if (CubicLevel.of(level) instanceof ServerCubeWorld cubes) {
			lordalix$load(cubes, pos, from, to, pos.method_10264(), pos.method_10264());
		} else {
			original.call(level, from, to);
		}
	}

	/**
	 * The band runs from the target's y up by the y component of the template's method_15160
	 * vector.
	 */
	@WrapOperation(method = "placeTemplate", at = @At(value = "INVOKE",
			target = "Lnet/minecraft/server/commands/PlaceCommand;checkLoaded(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/level/ChunkPos;Lnet/minecraft/world/level/ChunkPos;)V"))
	private static void lordalix$cubicTemplate(class_3218 level, class_1923 from, class_1923 to,
			Operation<Void> original, @Local(argsOnly = true) class_2338 pos, @Local class_3499 template) throws CommandSyntaxException {
		if (CubicLevel.of(level) instanceof ServerCubeWorld cubes) {
			lordalix$load(cubes, pos, from, to, pos.method_10264(), pos.method_10264() + template.method_15160().method_10264());
		} else {
			original.call(level, from, to);
		}
	}

	/**
	 * Loads every cube of the vertical band over the chunk box. Fails as out of world when the band is empty,
	 * and as not loaded when neither the target nor any cube of the band in the target's column is loaded.
	 */
	@Unique
	private static void lordalix$load(ServerCubeWorld cubes, class_2338 pos, class_1923 from,
			class_1923 to, int minY, int maxY) throws CommandSyntaxException {
		// The band is first clamped to the world limits, then shifted into cube indices. If the
		// band lies wholly above MAX_Y, bottom exceeds top and the command fails as out of world.
		int bottom = Math.max(minY, CubeWorld.MIN_Y) >> 4;
		int top = Math.min(maxY, CubeWorld.MAX_Y) >> 4;
		if (bottom > top) {
			throw class_2262.field_10704.create();
		}

		// The check passes if the target itself is in range and loaded. Otherwise the loop probes
		// each band layer in the target's column and stops at the first cube found.
		boolean loaded = CubeWorld.inRange(pos.method_10264()) && cubes.isLoaded(pos);
		for (int y = bottom; y <= top && !loaded; y++) {
			loaded = cubes.cubeAtBlock(pos.method_10263(), y << 4, pos.method_10260()) != null;
		}
		// The check fails before the load loop, so an unloaded target loads nothing.
		if (!loaded) {
			throw class_2262.field_10703.create();
		}

		// Every bound is inclusive, so the number of cubes loaded is the column count times (top -
		// bottom + 1).
		for (int z = from.field_9180; z <= to.field_9180; z++) {
			for (int x = from.field_9181; x <= to.field_9181; x++) {
				for (int y = bottom; y <= top; y++) {
					cubes.loadNow(x, y, z);
				}
			}
		}
	}
}
