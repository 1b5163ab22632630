package io.lordalix.minecraft.cubic.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import io.lordalix.minecraft.cubic.Cube;
import io.lordalix.minecraft.cubic.CubeWorld;
import io.lordalix.minecraft.cubic.CubicLevel;

import java.util.function.Predicate;

import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3610;
import net.minecraft.class_638;
import net.minecraft.class_6880;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Block particles ({@code doAnimateTick}) sample fluid and biome around the
 * player. In a cubic column the fluid is taken from the sampled block state and
 * the biome from the cube, unless the cube already holds a biome with ambient
 * particles.
 */
@Mixin(class_638.class)
abstract class CubicAnimateTickMixin {

    /**
     * Matches a biome whose method_24378 result is present, which is the ambient-particle case
     * named in the class comment.
     */
    private static final Predicate<class_6880<class_1959>> PARTICLES =
            biome -> biome.comp_349().method_24378().isPresent();

    @WrapOperation(method = "doAnimateTick", at = @At(value = "INVOKE", target =
            "Lnet/minecraft/client/multiplayer/ClientLevel;getFluidState(Lnet/minecraft/core/BlockPos;)"
            + "Lnet/minecraft/world/level/material/FluidState;"))
    private class_3610 lordalix$fluid(class_638 level, class_2338 pos,
            Operation<class_3610> original, @Local class_2680 state) {

        // Only X and Z decide whether the column is cubic. In a cubic column the fluid comes from
        // the block state already sampled, instead of from a second level lookup.
        return CubicLevel.at(level, pos.method_10263(), pos.method_10260()) != null
                ? state.method_26227()
                : original.call(level, pos);
    }

    /**
     * Worked cell index: block X 37 gives (37 & 15) >> 2 = 5 >> 2 = 1. X -1 gives 15 >> 2 = 3, so
     * negative coordinates also map into 0..3.
     */
    @WrapOperation(method = "doAnimateTick", at = @At(value = "INVOKE", target =
            "Lnet/minecraft/client/multiplayer/ClientLevel;getBiome(Lnet/minecraft/core/BlockPos;)"
            + "Lnet/minecraft/core/Holder;"))
    private class_6880<class_1959> lordalix$biome(class_638 level, class_2338 pos,
            Operation<class_6880<class_1959>> original) {

        CubeWorld world = CubicLevel.at(level, pos.method_10263(), pos.method_10260());
        Cube cube = world == null ? null
                : world.cubeAtBlock(pos.method_10263(), pos.method_10264(), pos.method_10260());

        // A missing column or cube, or a section whose biomes report a PARTICLES match, takes the
        // level's answer so those particles still appear.
        if (cube == null || cube.section.method_38294().method_19526(PARTICLES)) {
            return original.call(level, pos);
        }

        // Biomes are stored per 4x4x4 cell of the section: read through it
        // instead of asking the level.
        return cube.section.method_38293(
                (pos.method_10263() & 15) >> 2,
                (pos.method_10264() & 15) >> 2,
                (pos.method_10260() & 15) >> 2);
    }
}
