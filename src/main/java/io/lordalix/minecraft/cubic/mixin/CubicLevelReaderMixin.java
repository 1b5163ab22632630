/*
 * Hooks the biome read and the area-loaded check of class_4538, but only for instances that are
 * class_1937 levels whose CubicLevel.at result is a CubeWorld. Any other reader, or any position
 * CubicLevel.at does not map to a CubeWorld, falls through to vanilla.
 */
package io.lordalix.minecraft.cubic.mixin;

import io.lordalix.minecraft.cubic.CubeKey;
import io.lordalix.minecraft.cubic.CubeWorld;
import io.lordalix.minecraft.cubic.CubicLevel;

import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_4538;
import net.minecraft.class_6880;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_4538.class)
interface CubicLevelReaderMixin {

    @Inject(method = "getNoiseBiome(III)Lnet/minecraft/core/Holder;", at = @At("HEAD"), cancellable = true)
    private void lordalix$cubeBiome(final int x, final int y, final int z, final CallbackInfoReturnable<class_6880<class_1959>> info) {
        // The arguments count in steps of four blocks, so x << 2 gives the block coordinate used
        // for routing (3 gives 12); a null biome from the cube world leaves vanilla to answer.
        if (this instanceof class_1937 level && CubicLevel.at(level, x << 2, z << 2) instanceof CubeWorld cubes) {
            final var biome = cubes.getNoiseBiome(x, y, z);
            if (biome != null) info.setReturnValue(biome);
        }
    }

    @Inject(method = "hasChunksAt(IIIIII)Z", at = @At("HEAD"), cancellable = true)
    private void lordalix$cubeBox(final int minX, final int y0, final int minZ, final int maxX, final int y1, final int maxZ, final CallbackInfoReturnable<Boolean> info) {
        if (!(this instanceof class_1937 level)) return;
        // Routing is decided from the min corner alone.
        if (!(CubicLevel.at(level, minX, minZ) instanceof CubeWorld cubes)) return;
        // Each axis is shifted right by four into cube coordinates and walked inclusively, so minX
        // 0 and maxX 31 check cubes 0 and 1; the first missing cube returns false, and a box with
        // min above max checks nothing and returns true.
        for (int cy = y0 >> 4; cy <= y1 >> 4; cy++) {
            for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
                for (int cx = minX >> 4; cx <= maxX >> 4; cx++) {
                    if (cubes.cube(CubeKey.pack(cx, cy, cz)) == null) {
                        info.setReturnValue(false);
                        return;
                    }
                }
            }
        }
        info.setReturnValue(true);
    }
}
