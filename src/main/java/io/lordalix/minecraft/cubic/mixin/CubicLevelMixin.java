/*
 * Gives class_1937 a nullable CubeWorld and an inclusive rectangle of kept chunk coordinates, and
 * hooks the head of its block, fluid, block-entity, loading, bounds, collision and height methods.
 * Each hook asks lordalix$cubesAt, or repeats its test on chunk coordinates. When that yields a
 * world, the hook answers from the CubeWorld and cancels the vanilla body; otherwise vanilla runs
 * unchanged. Until lordalix$setCubes receives a non-null world nothing is diverted; after that,
 * and before lordalix$keepInChunks is called, every position goes to the cube world because the
 * default span is empty.
 */
package io.lordalix.minecraft.cubic.mixin;

import io.lordalix.minecraft.cubic.CubeWorld;
import io.lordalix.minecraft.cubic.CubicLevel;
import io.lordalix.minecraft.platform.Platform;

import javax.annotation.Nullable;

import net.minecraft.class_1297;
import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_3610;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The level-side of the cube bridge. Carries the registered {@link CubeWorld} (when a dimension is
 * cubic) and diverts block, fluid, block-entity and height access to it for every chunk outside the
 * kept chunk span; chunks inside that span stay on the vanilla chunk path.
 */
@Mixin(class_1937.class)
public abstract class CubicLevelMixin implements CubicLevel {

    /**
     * Called by lordalix$cubeRemoveEntity with the position and the block of the cube's state
     * there, after the cube store has dropped its block entity.
     */
    @Shadow
    public abstract void method_8455(class_2338 pos, class_2248 block);

    /**
     * Null in non-cubic levels; every routing check reads it first, so leaving it null keeps all
     * hooks on the vanilla path.
     */
    @Unique
    private @Nullable CubeWorld lordalix$cubeWorld;

    // chunk span kept on the vanilla chunk path; the default empty span (min > max) keeps none
    @Unique
    private int lordalix$keptMinX = Integer.MAX_VALUE;
    /**
     * Left at zero by default: the span is already empty because keptMinX starts above keptMaxX,
     * so the Z bounds matter only after lordalix$keepInChunks.
     */
    @Unique
    private int lordalix$keptMinZ;
    @Unique
    private int lordalix$keptMaxX = Integer.MIN_VALUE;
    @Unique
    private int lordalix$keptMaxZ;

    @Override
    public @Nullable CubeWorld lordalix$cubes() {
        return lordalix$cubeWorld;
    }

    @Override
    public void lordalix$setCubes(@Nullable CubeWorld cubes) {
        lordalix$cubeWorld = cubes;
    }

    /**
     * Bounds are chunk coordinates and replace the previous span as a whole; a min greater than
     * its max on either axis makes the span empty again.
     */
    @Override
    public void lordalix$keepInChunks(int minX, int minZ, int maxX, int maxZ) {
        lordalix$keptMinX = minX;
        lordalix$keptMinZ = minZ;
        lordalix$keptMaxX = maxX;
        lordalix$keptMaxZ = maxZ;
    }

    @Override
    public boolean lordalix$keptInChunks(int chunkX, int chunkZ) {
        // All four bounds are inclusive: with minX -2 and maxX 2, chunks -2 through 2 (five
        // columns) are kept.
        return chunkX >= lordalix$keptMinX && chunkX <= lordalix$keptMaxX
                && chunkZ >= lordalix$keptMinZ && chunkZ <= lordalix$keptMaxZ;
    }

    // routes a position to the cubic world unless its chunk is held inside levelchunk
    @Unique
    private @Nullable CubeWorld lordalix$cubesAt(final class_2338 pos) {
        final var cubes = lordalix$cubeWorld;
        // The arithmetic shift floors, so block X -1 maps to chunk -1, 15 to chunk 0 and 16 to
        // chunk 1; a null result tells the caller to let vanilla run.
        return cubes == null || lordalix$keptInChunks(pos.method_10263() >> 4, pos.method_10260() >> 4) ? null : cubes;
    }

    // this mixin as the target level
    private class_1937 lordalix$self() {
        // The double cast is needed because the mixin class is not declared a subtype of
        // class_1937 at compile time; at runtime it is merged into that class.
        return (class_1937) (Object) this;
    }

    @Inject(method = "getBlockState(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;", at = @At("HEAD"), cancellable = true)
    private void lordalix$cubeState(final class_2338 pos, final CallbackInfoReturnable<class_2680> info) {
        final var cubes = lordalix$cubesAt(pos);
        // Only routed positions set a return value, which cancels vanilla; kept chunks and
        // non-cubic levels fall through to the normal lookup.
        if (cubes != null) info.setReturnValue(cubes.getBlockState(pos));
    }

    @Inject(method = "getFluidState(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/material/FluidState;", at = @At("HEAD"), cancellable = true)
    private void lordalix$cubeFluid(final class_2338 pos, final CallbackInfoReturnable<class_3610> info) {
        final var cubes = lordalix$cubesAt(pos);
        if (cubes != null) info.setReturnValue(cubes.getFluidState(pos));
    }

    /**
     * Diverts sets in the cubic range to the cube store, cancelling vanilla. Positions out of the
     * cubic height range or not loaded fail without a change.
     */
    @Inject(method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z", at = @At("HEAD"), cancellable = true)
    private void lordalix$cubeSet(final class_2338 pos, final class_2680 state, final int flags, final int recursion, final CallbackInfoReturnable<Boolean> info) {
        final var cubes = lordalix$cubesAt(pos);
        if (cubes == null) return;

        final var level = (class_1937) (Object) this;
        // Both failures return false and cancel vanilla, so such sets never reach the vanilla
        // chunk path either.
        if (!CubeWorld.inRange(pos.method_10264()) || !cubes.isLoaded(pos)) {
            info.setReturnValue(false); // outside the live range or not loaded
            return;
        }

        // The method_10062 result, not pos, goes to the snapshot, the store and the notification,
        // so all three see the same position value.
        final var immutablePos = pos.method_10062();
        // May be null; a non-null snapshot has to be dropped when the store rejects the change.
        final var snapshot = Platform.INSTANCE.captureSnapshot(level, immutablePos, flags);

        // Flag bit 0x40 is handed to the store as a boolean; a null previous state means nothing
        // changed, which reports false.
        final var previous = cubes.setBlockState(immutablePos, state, (flags & 0x40) != 0);
        if (previous == null) {
            if (snapshot != null) Platform.INSTANCE.dropSnapshot(level, snapshot);
            info.setReturnValue(false);
            return;
        }
        // notify only when no platform snapshot was captured
        if (snapshot == null) {
            cubes.markAndNotify(immutablePos, previous, state, flags, recursion);
        }
        info.setReturnValue(true);
    }

    @Inject(method = "getBlockEntity(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/entity/BlockEntity;", at = @At("HEAD"), cancellable = true)
    private void lordalix$cubeEntity(final class_2338 pos, final CallbackInfoReturnable<class_2586> info) {
        final var cubes = lordalix$cubesAt(pos);
        // The second argument is always true here; whatever the store returns, null included,
        // becomes the result.
        if (cubes != null) info.setReturnValue(cubes.getBlockEntity(pos, true));
    }

    @Inject(method = "setBlockEntity(Lnet/minecraft/world/level/block/entity/BlockEntity;)V", at = @At("HEAD"), cancellable = true)
    private void lordalix$cubeSetEntity(final class_2586 entity, final CallbackInfo info) {
        // The routing position comes from the entity's method_11016 value, since this hook has no
        // position argument.
        final var cubes = lordalix$cubesAt(entity.method_11016());
        if (cubes == null) return;
        cubes.addAndRegisterBlockEntity(entity);
        // Cancelling keeps vanilla from also storing the entity.
        info.cancel();
    }

    @Inject(method = "removeBlockEntity(Lnet/minecraft/core/BlockPos;)V", at = @At("HEAD"), cancellable = true)
    private void lordalix$cubeRemoveEntity(final class_2338 pos, final CallbackInfo info) {
        final var cubes = lordalix$cubesAt(pos);
        if (cubes == null) return;
        // Removal comes first, then method_8455 receives the block read from the cube's state at
        // pos after removal.
        cubes.removeBlockEntity(pos);
        method_8455(pos, cubes.getBlockState(pos).method_26204());
        info.cancel();
    }

    @Inject(method = "blockEntityChanged(Lnet/minecraft/core/BlockPos;)V", at = @At("HEAD"), cancellable = true)
    private void lordalix$cubeEntityChanged(final class_2338 pos, final CallbackInfo info) {
        final var cubes = lordalix$cubesAt(pos);
        if (cubes == null) return;
        cubes.blockEntityChanged(pos);
        info.cancel();
    }

    @Inject(method = "isLoaded(Lnet/minecraft/core/BlockPos;)Z", at = @At("HEAD"), cancellable = true)
    private void lordalix$cubeLoaded(final class_2338 pos, final CallbackInfoReturnable<Boolean> info) {
        final var cubes = lordalix$cubesAt(pos);
        // A routed position reports the cube store's loaded state, not the vanilla chunk's.
        if (cubes != null) info.setReturnValue(cubes.isLoaded(pos));
    }

    @Inject(method = "isInWorldBounds(Lnet/minecraft/core/BlockPos;)Z", at = @At("HEAD"), cancellable = true)
    private void lordalix$cubeBounds(final class_2338 pos, final CallbackInfoReturnable<Boolean> info) {
        // Routed positions are in bounds only when CubeWorld.inRange accepts Y and both horizontal
        // coordinates are strictly inside 30000000 of zero: 29999999 passes, 30000000 fails.
        if (lordalix$cubesAt(pos) != null) info.setReturnValue(
                CubeWorld.inRange(pos.method_10264())
                        && Math.abs(pos.method_10263()) < 30000000
                        && Math.abs(pos.method_10260()) < 30000000);
    }

    @Inject(method = "loadedAndEntityCanStandOnFace(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/entity/Entity;Lnet/minecraft/core/Direction;)Z", at = @At("HEAD"), cancellable = true)
    private void lordalix$cubeStandOn(final class_2338 pos, final class_1297 entity, final class_2350 direction, final CallbackInfoReturnable<Boolean> info) {
        final var cubes = lordalix$cubesAt(pos);
        // The loaded test short-circuits, so an unloaded position returns false without reading
        // its state; method_26169 is given this level itself.
        if (cubes != null) info.setReturnValue(cubes.isLoaded(pos) && cubes.getBlockState(pos).method_26169(lordalix$self(), pos, entity, direction));
    }

    // collision lookups in cubic chunks read through the level itself
    @Inject(method = "getChunkForCollisions(II)Lnet/minecraft/world/level/BlockGetter;", at = @At("HEAD"), cancellable = true)
    private void lordalix$cubeCollisions(final int chunkX, final int chunkZ, final CallbackInfoReturnable<class_1922> info) {
        // The arguments are already chunk coordinates, so the kept test is applied directly
        // instead of through lordalix$cubesAt; returning the level sends collision reads through
        // the routed getters above.
        if (lordalix$cubeWorld != null && !lordalix$keptInChunks(chunkX, chunkZ)) info.setReturnValue(lordalix$self());
    }

    @Inject(method = "getHeight(Lnet/minecraft/world/level/levelgen/Heightmap$Types;II)I", at = @At("HEAD"), cancellable = true)
    private void lordalix$cubeHeight(final class_2902.class_2903 types, final int x, final int z, final CallbackInfoReturnable<Integer> info) {
        // The kept test runs before the world check here; block X -17 shifts to chunk -2.
        final var cubes = lordalix$keptInChunks(x >> 4, z >> 4) ? null : lordalix$cubeWorld;
        // one above the cube heightmap's top block
        if (cubes != null) info.setReturnValue(cubes.heightTop(types, x, z) + 1);
    }
}
