/*
 * Wraps calls inside Xaero's MinimapWriter so that, for a level or chunk that CubicMaps.cubes maps
 * to a ClientCubeWorld, build-height bounds, column heights, block states and chunk lookups come
 * from CubicMaps instead of the vanilla level. Each wrapper first resolves the cube world and then
 * chooses a branch. When there is no cube world, the wrapper calls original.call with the
 * unchanged arguments. The chunk wrappers also take that path when CubicMaps.mapChunk has no chunk
 * for the position. The wrappers share no state; each decision is made per call.
 */
package io.lordalix.minecraft.cubic.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.lordalix.minecraft.cubic.client.ClientCubeWorld;
import io.lordalix.minecraft.cubic.compat.CubicMaps;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2791;
import net.minecraft.class_2806;
import net.minecraft.class_2818;
import net.minecraft.class_2902;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Feeds the Xaero's Minimap writer from cubes. Every redirect here targets an
 * optional injection point, so a missing target leaves the minimap's own
 * behaviour in place instead of failing the mixin batch — hence {@code require = 0}.
 */
@Pseudo
@Mixin(targets = "xaero.common.minimap.write.MinimapWriter", remap = false)
abstract class XaeroMinimapWriterMixin {

    /**
     * In loadBlockColor and getCaving, Level.getMinBuildHeight is answered by CubicMaps.bottom for
     * cube worlds, so those methods start their scans from the cube world's lower bound.
     */
    @WrapOperation(method = {"loadBlockColor", "getCaving"}, require = 0,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;getMinBuildHeight()I"))
    private int lordalix$bottom(class_1937 level, Operation<Integer> original) {
        // The world is resolved once so that the null check and CubicMaps.bottom see the same
        // ClientCubeWorld.
        ClientCubeWorld cubes = CubicMaps.cubes(level);
        return cubes != null ? CubicMaps.bottom(cubes) : original.call(level);
    }

    @WrapOperation(method = {"loadBlockColor", "getCaving"}, require = 0,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;getMaxBuildHeight()I"))
    private int lordalix$top(class_1937 level, Operation<Integer> original) {
        // CubicMaps.top takes no arguments. The cube world is only tested for presence here and is
        // not passed on.
        return CubicMaps.cubes(level) != null ? CubicMaps.top() : original.call(level);
    }

    /**
     * The heightmap type is dropped in the cube branch: CubicMaps.height receives only the cube
     * world, the chunk and the x/z arguments, so every heightmap type gets the same answer.
     */
    @WrapOperation(method = {"loadBlockColor", "getCaving"}, require = 0,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/chunk/ChunkAccess;getHeight(Lnet/minecraft/world/level/levelgen/Heightmap$Types;II)I"))
    private int lordalix$height(class_2791 chunk, class_2902.class_2903 type, int x, int z, Operation<Integer> original) {
        ClientCubeWorld cubes = CubicMaps.cubes(chunk);
        return cubes != null ? CubicMaps.height(cubes, chunk, x, z)
                : original.call(chunk, type, x, z);
    }

    /**
     * A call through LevelChunk is a separate invoke target from ChunkAccess.getHeight, so
     * loadBlockColor's LevelChunk height reads need their own wrapper, with the same cube-world
     * logic.
     */
    @WrapOperation(method = "loadBlockColor", require = 0,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/chunk/LevelChunk;getHeight(Lnet/minecraft/world/level/levelgen/Heightmap$Types;II)I"))
    private int lordalix$chunkHeight(class_2818 chunk, class_2902.class_2903 type, int x, int z, Operation<Integer> original) {
        // Unlike the bottom and top wrappers, the cube world here is looked up from the chunk
        // itself, not from a level.
        ClientCubeWorld cubes = CubicMaps.cubes(chunk);
        return cubes != null ? CubicMaps.height(cubes, chunk, x, z)
                : original.call(chunk, type, x, z);
    }

    /**
     * Block-state reads in findBlock go through CubicMaps.state, which gets the cube world, the
     * chunk and the full position.
     */
    @WrapOperation(method = "findBlock", require = 0,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/chunk/LevelChunk;getBlockState(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;"))
    private class_2680 lordalix$state(class_2818 chunk, class_2338 pos, Operation<class_2680> original) {
        ClientCubeWorld cubes = CubicMaps.cubes(chunk);
        return cubes != null ? CubicMaps.state(cubes, chunk, pos) : original.call(chunk, pos);
    }

    // without a stand-in chunk for this position, the level's own chunk is used
    @WrapOperation(method = {"writeTile", "loadBlockColor", "getCaving"}, require = 0,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;getChunk(II)Lnet/minecraft/world/level/chunk/LevelChunk;"))
    private class_2818 lordalix$chunk(class_1937 level, int x, int z, Operation<class_2818> original) {
        ClientCubeWorld cubes = CubicMaps.cubes(level);
        // The early return means CubicMaps.mapChunk is only asked for positions in cube worlds.
        if (cubes == null) return original.call(level, x, z);
        class_2818 standIn = CubicMaps.mapChunk(cubes, x, z);
        return standIn != null ? standIn : original.call(level, x, z);
    }

    @WrapOperation(method = {"writeTile", "loadBlockColor", "getCaving"}, require = 0,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;getChunk(IILnet/minecraft/world/level/chunk/status/ChunkStatus;Z)Lnet/minecraft/world/level/chunk/ChunkAccess;"))
    private class_2791 lordalix$chunkAt(class_1937 level, int x, int z, class_2806 status,
                                              boolean load, Operation<class_2791> original) {
        // The status and load flag are not passed on for cube worlds. Without a stand-in chunk, the
        // level's own chunk is used, as in the redirect above.
        ClientCubeWorld cubes = CubicMaps.cubes(level);
        // Both null cases, no cube world and no mapped chunk, are folded into one value so that a
        // single fallback line handles them.
        class_2791 standIn = cubes != null ? CubicMaps.mapChunk(cubes, x, z) : null;
        return standIn != null ? standIn : original.call(level, x, z, status, load);
    }
}
