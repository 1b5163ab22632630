package io.lordalix.minecraft.cubic.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.lordalix.minecraft.cubic.Cubic;

import net.minecraft.class_1937;
import net.minecraft.class_2338;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Sable's sub-level sky check reads {@code Level.getMaxBuildHeight()} as the top of its scan. On a cubic
 * dimension that ceiling is replaced by a reach of 384 blocks above the checked position, capped at Y 16384.
 *
 * <p>Off a cubic dimension the original ceiling is used.
 */
@Pseudo
@Mixin(targets = "dev.ryanhcode.sable.mixinhelpers.entity.sublevels_block_sky.SubLevelsBlockSkyMixinHelper",
        remap = false)
abstract class SableSkyReachMixin {

    /** The vanilla {@code Level.getMaxBuildHeight()} in {@code checkSkyWithSublevels}, replaced on a cubic dimension. */
    @WrapOperation(method = "checkSkyWithSublevels", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/Level;getMaxBuildHeight()I"), require = 0)
    private static int lordalix$skyReach(class_1937 level, Operation<Integer> original, class_1937 plotLevel,
            class_2338 pos) {
        // The cubic test uses the level whose getMaxBuildHeight is called, not plotLevel. A check
        // at Y 100 scans up to Y 484; one at Y 16100 stops at 16384 instead of 16484.
        if (!Cubic.isCubic(level.method_27983())) {
            return original.call(level);
        }
        // Scan at most 384 blocks above the position, never past Y 16384.
        return Math.min(16_384, pos.method_10264() + 384);
    }
}
