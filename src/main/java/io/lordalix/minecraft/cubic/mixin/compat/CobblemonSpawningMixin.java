package io.lordalix.minecraft.cubic.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;

import io.lordalix.minecraft.cubic.CubeWorld;
import io.lordalix.minecraft.cubic.CubicLevel;

import net.minecraft.class_1937;
import net.minecraft.class_1944;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2791;
import net.minecraft.class_2818;
import net.minecraft.class_3218;
import net.minecraft.class_3562;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Cobblemon bounds spawning, pathfinding and some block placement by the level's build
 * height. In a cubic level these use the cubic range instead:
 *
 * <ul>
 *   <li>{@code CobblemonSpawningZoneGenerator.generate} — the scanned Y range, block reads
 *       and sky light of each spawn zone.</li>
 *   <li>{@code SpawningZone.skySpaceAbove} — the top of the sky search.</li>
 *   <li>{@code OmniPathNavigation.createPath} — the vertical bounds of the pathfinder.</li>
 *   <li>{@code OmniPathNodeMaker} — the ground and water searches below a node.</li>
 *   <li>PC, pasture and restoration tank blocks — the build-height check on placement.</li>
 * </ul>
 */
@Pseudo
@Mixin(targets = {
        "com.cobblemon.mod.common.api.spawning.CobblemonSpawningZoneGenerator",
        "com.cobblemon.mod.common.api.spawning.SpawningZone",
        "com.cobblemon.mod.common.entity.ai.OmniPathNavigation",
        "com.cobblemon.mod.common.pokemon.ai.OmniPathNodeMaker",
        "com.cobblemon.mod.common.block.PCBlock",
        "com.cobblemon.mod.common.block.PastureBlock",
        "com.cobblemon.mod.common.block.RestorationTankBlock"
}, remap = false)
abstract class CobblemonSpawningMixin {
    // In a cubic level the zone scan runs from -16384 to 16384 instead of the level's fixed build
    // limits. These are the same bounds as the pathfinder wraps below.
    @WrapOperation(
            method = "generate",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerLevel;getMinBuildHeight()I"),
            require = 0
    )
    private int lordalix$zoneBottom(class_3218 level, Operation<Integer> original) {
        return CubicLevel.of(level) != null ? CubeWorld.MIN_Y : original.call(level);
    }

    // This also raises the ceiling of the sky search in skySpaceAbove, so it is not cut off at the
    // vanilla top.
    @WrapOperation(
            method = {"generate", "skySpaceAbove"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerLevel;getMaxBuildHeight()I"),
            require = 0
    )
    private int lordalix$zoneTop(class_3218 level, Operation<Integer> original) {
        return CubicLevel.of(level) != null ? 16384 : original.call(level);
    }

    // In a cubic level the pathfinder's lower bound and the downward ground and water searches all
    // reach -16384, matching the spawn scan.
    @WrapOperation(
            method = {"createPath", "tryFindFirstGroundNodeBelow", "tryFindFirstNonWaterBelow"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;getMinBuildHeight()I"),
            require = 0
    )
    private int lordalix$bottom(class_1937 level, Operation<Integer> original) {
        return CubicLevel.of(level) != null ? CubeWorld.MIN_Y : original.call(level);
    }

    // Only createPath has its upper bound widened. The node searches read only the bottom.
    @WrapOperation(
            method = "createPath",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;getMaxBuildHeight()I"),
            require = 0
    )
    private int lordalix$top(class_1937 level, Operation<Integer> original) {
        return CubicLevel.of(level) != null ? 16384 : original.call(level);
    }

    // In a cubic level a position is outside the build height only when it leaves the cubic Y range.
    @WrapOperation(
            method = "getStateForPlacement",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;isOutsideBuildHeight(Lnet/minecraft/core/BlockPos;)Z"),
            require = 0
    )
    private boolean lordalix$outside(
            class_1937 level,
            class_2338 pos,
            Operation<Boolean> original
    ) {
        // Only Y is tested. X and Z never put a position outside the build height in a cubic
        // level.
        return CubicLevel.of(level) != null
                ? !CubeWorld.inRange(pos.method_10264())
                : original.call(level, pos);
    }

    // Spawn-zone block reads in a cubic level go through the level instead of the chunk.
    @WrapOperation(
            method = "generate",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/chunk/ChunkAccess;getBlockState(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;"),
            require = 0
    )
    private class_2680 lordalix$zoneBlock(class_2791 chunk, class_2338 pos, Operation<class_2680> original) {
        // Only a chunk that exposes its level can be redirected. Any other chunk type keeps the
        // chunk's own read, even in a cubic level.
        return chunk instanceof class_2818 carrier && CubicLevel.of(carrier.method_12200()) != null
                ? carrier.method_12200().method_8320(pos)
                : original.call(chunk, pos);
    }

    // Remembers the cubic level of the zone being generated for the sky-light wrap below.
    @WrapOperation(
            method = "generate",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerLevel;canSeeSkyFromBelowWater(Lnet/minecraft/core/BlockPos;)Z"),
            require = 0
    )
    private boolean lordalix$zoneColumn(class_3218 level, class_2338 pos, Operation<Boolean> original,
            @Share("cubic") LocalRef<class_1937> cubic) {
        // The value is set on every call, so a non-cubic level stores null rather than keeping an
        // earlier level. This call must come before the sky-light read in generate. Until it runs,
        // the shared value is null.
        cubic.set(CubicLevel.of(level) != null ? level : null);
        return original.call(level, pos);
    }

    // In a cubic level the sky light is read from the level rather than the light layer.
    @WrapOperation(
            method = "generate",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/lighting/LayerLightEventListener;getLightValue(Lnet/minecraft/core/BlockPos;)I"),
            require = 0
    )
    private int lordalix$zoneSkyLight(class_3562 light, class_2338 pos,
            Operation<Integer> original, @Share("cubic") LocalRef<class_1937> cubic) {
        // A null value means the level is not cubic, or the column check has not run yet in this
        // generate call. In either case the light layer answers.
        class_1937 level = cubic.get();
        return level != null ? level.method_8314(class_1944.field_9284, pos) : original.call(light, pos);
    }
}
