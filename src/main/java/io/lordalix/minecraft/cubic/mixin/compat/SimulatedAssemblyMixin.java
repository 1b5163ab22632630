package io.lordalix.minecraft.cubic.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.lordalix.minecraft.cubic.CubeWorld;
import io.lordalix.minecraft.cubic.compat.SableCompat;

import net.minecraft.class_1937;
import net.minecraft.class_2338;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Simulated's {@code SimAssemblyContraption.moveBlock} rejects blocks for which
 * {@code Level.isOutsideBuildHeight} is true. Where the column is backed by cubes, the position is tested
 * against the cube range instead of the level's build height.
 *
 * <p>Elsewhere the original check runs unchanged. {@code require = 0} keeps loading when the target is missing.
 */
@Pseudo
@Mixin(targets = "dev.simulated_team.simulated.util.assembly.SimAssemblyContraption", remap = false)
abstract class SimulatedAssemblyMixin {

    /** The vanilla {@code Level.isOutsideBuildHeight(BlockPos)} check in {@code moveBlock}. */
    @WrapOperation(method = "moveBlock",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;isOutsideBuildHeight(Lnet/minecraft/core/BlockPos;)Z"),
            require = 0)
    private boolean lordalix$cubicHeight(class_1937 level, class_2338 pos, Operation<Boolean> original) {
        // The wrapped call answers "outside", so the cube range test is negated: a Y that
        // CubeWorld.inRange accepts lets the block move. Cubes are looked up by X and Z only, and
        // the level's build height is never consulted for such a column.
        return SableCompat.cubes(level, pos.method_10263(), pos.method_10260()) != null
                ? !CubeWorld.inRange(pos.method_10264())
                : original.call(level, pos);
    }
}
