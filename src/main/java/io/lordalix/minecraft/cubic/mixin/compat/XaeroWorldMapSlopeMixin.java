package io.lordalix.minecraft.cubic.mixin.compat;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import io.lordalix.minecraft.cubic.compat.CubicMaps;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Unwraps the neighbour heights Xaero's World Map reads while fixing a block's
 * slope shading, relative to the block's own height.
 *
 * <p>Every redirect targets an optional injection point; {@code require = 0}
 * keeps a missing target from failing the game's mixin batch.
 */
@Pseudo
@Mixin(targets = "xaero.map.region.MapBlock", remap = false)
abstract class XaeroWorldMapSlopeMixin {

    /**
     * Ordinal 0 is the first getHeight call in fixHeightType. The local at ordinal 2 is the third
     * int argument, the block's own height, which the stored neighbour value is unwrapped against.
     * If Xaero reorders these calls, the ordinals point at different neighbours.
     */
    @ModifyExpressionValue(method = "fixHeightType", require = 0,
            at = @At(value = "INVOKE",
                    target = "Lxaero/map/region/texture/LeafRegionTexture;getHeight(II)I", ordinal = 0))
    private int lordalix$unwrapPrev(int stored, @Local(argsOnly = true, ordinal = 2) int height) {
        return CubicMaps.unwrapHeight(stored, height);
    }

    /**
     * Ordinal 1 is the second getHeight call in fixHeightType. It is unwrapped against the same
     * own height as the first.
     */
    @ModifyExpressionValue(method = "fixHeightType", require = 0,
            at = @At(value = "INVOKE",
                    target = "Lxaero/map/region/texture/LeafRegionTexture;getHeight(II)I", ordinal = 1))
    private int lordalix$unwrapDiagonal(int stored, @Local(argsOnly = true, ordinal = 2) int height) {
        return CubicMaps.unwrapHeight(stored, height);
    }
}
