package io.lordalix.minecraft.cubic.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalIntRef;

import io.lordalix.minecraft.cubic.CubeWorld;
import io.lordalix.minecraft.cubic.CubicLevel;
import io.lordalix.minecraft.cubic.compat.WorldEditCompat;

import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2791;
import net.minecraft.class_2794;
import net.minecraft.class_2818;
import net.minecraft.class_2826;
import net.minecraft.class_3215;
import net.minecraft.class_3218;
import net.minecraft.class_6880;
import net.minecraft.class_7924;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Points WorldEdit's world access on a cubic level at the cube storage: the height bounds become
 * {@code [-16384, 16384]}, and block, block-entity and biome reads and biome writes go through the cubes
 * where a position is backed by them. {@code //regen} is refused on a cubic level.
 *
 * <p>Where no cubes back a position, every call runs the original.</p>
 *
 * @see io.lordalix.minecraft.cubic.compat.WorldEditCompat
 */
@Pseudo
@Mixin(targets = {
        "com.sk89q.worldedit.neoforge.NeoForgeWorld",
        "com.sk89q.worldedit.neoforge.internal.NeoForgeServerLevelDelegateProxy"
}, remap = false)
abstract class WorldEditWorldMixin {

    /** WorldEdit's minimum-Y query: -16384 on a cubic level. */
    @WrapOperation(method = "getMinY", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerLevel;getMinBuildHeight()I"), require = 0)
    private int lordalix$bottom(class_3218 level, Operation<Integer> original) {
        // This mixin covers both NeoForgeWorld and the level proxy. Each bound applies in
        // whichever class holds the method, and a class without it still loads because require =
        // 0.
        return CubicLevel.of(level) != null ? CubeWorld.MIN_Y : original.call(level);
    }

    /** WorldEdit's maximum-Y query: 16384 on a cubic level. */
    @WrapOperation(method = "getMaxY", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerLevel;getMaxBuildHeight()I"), require = 0)
    private int lordalix$top(class_3218 level, Operation<Integer> original) {
        // Keep this in step with -16384 above. WorldEdit then sees a 32768-block span centred on
        // zero.
        return CubicLevel.of(level) != null ? 16384 : original.call(level);
    }

    /** Reads the block state from the cubes when they back the position. */
    @WrapOperation(method = "getBlock", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/chunk/LevelChunk;getBlockState(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;"),
            require = 0)
    private class_2680 lordalix$cubeState(class_2818 chunk, class_2338 pos, Operation<class_2680> original) {
        // Cubes are looked up per position, not per chunk, so each call decides on its own.
        CubeWorld cubes = WorldEditCompat.cubes(chunk.method_12200(), pos);
        return cubes != null ? cubes.getBlockState(pos) : original.call(chunk, pos);
    }

    /** Reads the block entity from the level instead of the chunk when cubes back the position. */
    @WrapOperation(method = "getFullBlock", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/chunk/ChunkAccess;getBlockEntity(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/entity/BlockEntity;"),
            require = 0)
    private class_2586 lordalix$cubeEntity(class_2791 access, class_2338 pos, Operation<class_2586> original) {
        // Only a LevelChunk has a level to look cubes up in; any other ChunkAccess goes straight
        // to the original. For cube-backed positions the block entity comes from the level, not
        // the chunk.
        return access instanceof class_2818 chunk && WorldEditCompat.cubes(chunk.method_12200(), pos) != null
                ? chunk.method_12200().method_8321(pos) : original.call(access, pos);
    }

    /** The same block-entity redirect for {@code getBlockEntity}. */
    @WrapOperation(method = "getBlockEntity", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/chunk/LevelChunk;getBlockEntity(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/entity/BlockEntity;"),
            require = 0)
    private class_2586 lordalix$proxyEntity(class_2818 chunk, class_2338 pos, Operation<class_2586> original) {
        // Same rule as the getFullBlock wrap, for the call site typed as LevelChunk.
        return WorldEditCompat.cubes(chunk.method_12200(), pos) != null
                ? chunk.method_12200().method_8321(pos) : original.call(chunk, pos);
    }

    /**
     * Reads the biome from the cubes at the given quart position when they back it and hold a biome there;
     * otherwise the chunk's own biome is returned.
     */
    @WrapOperation(method = "getBiomeInChunk", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/chunk/ChunkAccess;getNoiseBiome(III)Lnet/minecraft/core/Holder;"),
            require = 0)
    private class_6880<class_1959> lordalix$cubeBiome(class_2791 access, int quartX, int quartY, int quartZ,
            Operation<class_6880<class_1959>> original) {
        if (access instanceof class_2818 chunk) {
            // A quart is 4 blocks, so shifting left by 2 gives its lowest block. Quart (3, -1, 5)
            // becomes block (12, -4, 20).
            CubeWorld cubes = WorldEditCompat.cubes(chunk.method_12200(),
                    new class_2338(quartX << 2, quartY << 2, quartZ << 2));
            // A cube-backed position with no stored biome falls through to the chunk's biome
            // instead of returning null.
            class_6880<class_1959> biome = cubes == null ? null : cubes.getNoiseBiome(quartX, quartY, quartZ);
            if (biome != null) {
                return biome;
            }
        }
        return original.call(access, quartX, quartY, quartZ);
    }

    /**
     * Remembers the Y passed to {@code getSectionIndex} in {@code setBiome} for the section lookup below, and
     * reports section index 0 where cubes back the position.
     */
    @WrapOperation(method = "setBiome", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/chunk/LevelChunk;getSectionIndex(I)I"),
            require = 0)
    private int lordalix$biomeY(class_2818 chunk, int blockY, Operation<Integer> original,
            @Share("y") LocalIntRef y) {
        // The Y is stored before the cubic test so the getSection wrap sees it even when the index
        // is replaced. @Share ties both wraps to the same setBiome call.
        y.set(blockY);
        // Where cubes back the position, index 0 stands in for any Y, and the getSection wrap
        // ignores the index and picks the section by the remembered Y.
        return WorldEditCompat.cubes(chunk.method_12200(), new class_2338(chunk.method_12004().method_8326(),
                blockY, chunk.method_12004().method_8328())) != null ? 0 : original.call(chunk, blockY);
    }

    /**
     * Supplies the cube section at the remembered Y to {@code setBiome} when cubes back it. Without a stored
     * section, a fresh section is returned.
     */
    @WrapOperation(method = "setBiome", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/chunk/LevelChunk;getSection(I)Lnet/minecraft/world/level/chunk/LevelChunkSection;"),
            require = 0)
    private class_2826 lordalix$biomeSection(class_2818 chunk, int index, Operation<class_2826> original,
            @Share("y") LocalIntRef y) {
        // The chunk's minimum block X and Z stand in for the column, and only Y comes from
        // setBiome. The shared Y stays 0 if the getSectionIndex wrap did not run in this call.
        class_2338 pos = new class_2338(chunk.method_12004().method_8326(), y.get(), chunk.method_12004().method_8328());
        CubeWorld cubes = WorldEditCompat.cubes(chunk.method_12200(), pos);
        if (cubes == null) {
            return original.call(chunk, index);
        }
        // Looks up the cube's own section at that position, so the biome write lands in cube
        // storage.
        class_2826 section = WorldEditCompat.biomeSection(cubes, pos);
        // The fallback is built from the level's biome registry, so setBiome always gets a
        // non-null section for a cube-backed position.
        return section != null ? section : new class_2826(
                chunk.method_12200().method_30349().method_30530(class_7924.field_41236));
    }

    /** Refuses {@code doRegen} on a cubic level before it reads the chunk generator. */
    @WrapOperation(method = "doRegen", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerChunkCache;getGenerator()Lnet/minecraft/world/level/chunk/ChunkGenerator;"),
            require = 0)
    private class_2794 lordalix$noRegen(class_3215 chunks, Operation<class_2794> original) {
        // The test runs before the generator is read, so nothing is regenerated on a cubic level.
        if (CubicLevel.of(chunks.method_16434()) != null) {
            // The exception ends doRegen here, and the caller gets it instead of a partial
            // regeneration.
            throw new UnsupportedOperationException("//regen does not work in the Earth world yet");
        }
        // Off a cubic level the generator is returned as before.
        return original.call(chunks);
    }
}
