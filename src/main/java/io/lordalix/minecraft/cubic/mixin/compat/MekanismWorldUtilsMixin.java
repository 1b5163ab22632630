/*
 * Redirects Mekanism's static world helpers to cube storage whenever the world argument is a level
 * that CubicLevel.of resolves to a CubeWorld. Each injector runs at the head of its Mekanism
 * method and, on a cubic world, sets the return value, which cancels the original; otherwise it
 * returns without a value and Mekanism's own code runs. The chunk maps that Mekanism passes in are
 * not read on the cubic path.
 */
package io.lordalix.minecraft.cubic.mixin.compat;

import io.lordalix.minecraft.cubic.CubeWorld;
import io.lordalix.minecraft.cubic.CubicLevel;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.class_1922;
import net.minecraft.class_1936;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_3610;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Every injector uses require = 0, so if a target overload is absent, that one injection is
 * skipped rather than failing the mixin.
 */
@Pseudo
@Mixin(targets = "mekanism.common.util.WorldUtils", remap = false)
abstract class MekanismWorldUtilsMixin {

    /**
     * Returns null for a null world or for any getter that is not a class_1937, so callers can
     * treat non-null as "a cubic level is present".
     */
    @Nullable
    private static CubeWorld lordalix$cubes(@Nullable class_1922 world) {
        return world instanceof class_1937 level ? CubicLevel.of(level) : null;
    }

    /**
     * Answers loadedness from the cube world for the BlockPos overload instead of Mekanism's chunk
     * check.
     */
    @Inject(method = "isBlockLoaded(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;)Z", at = @At("HEAD"), cancellable = true, require = 0)
    private static void lordalix$loaded(@Nullable class_1922 world, class_2338 pos, CallbackInfoReturnable<Boolean> result) {
        CubeWorld cubes = lordalix$cubes(world);
        if (cubes != null) result.setReturnValue(cubes.isLoaded(pos));
    }

    /**
     * The packed-long overload decodes the long with class_2338.method_10092 before asking the
     * cube world, so both overloads agree on the same position.
     */
    @Inject(method = "isBlockLoaded(Lnet/minecraft/world/level/BlockGetter;J)Z", at = @At("HEAD"), cancellable = true, require = 0)
    private static void lordalix$loadedPacked(@Nullable class_1922 world, long pos, CallbackInfoReturnable<Boolean> result) {
        CubeWorld cubes = lordalix$cubes(world);
        if (cubes != null) result.setReturnValue(cubes.isLoaded(class_2338.method_10092(pos)));
    }

    /**
     * Only the Y coordinate is checked, through CubeWorld.inRange; X and Z are accepted as they
     * are.
     */
    @Inject(method = "isBlockInBounds", at = @At("HEAD"), cancellable = true, require = 0)
    private static void lordalix$inBounds(@Nullable class_1922 world, class_2338 pos, CallbackInfoReturnable<Boolean> result) {
        if (lordalix$cubes(world) != null)
            result.setReturnValue(CubeWorld.inRange(pos.method_10264()));
    }

    /**
     * An unloaded position yields Optional.empty(), so the cube world's block state is read only
     * for loaded positions.
     */
    @Inject(method = "getBlockState(Lnet/minecraft/world/level/LevelAccessor;Lit/unimi/dsi/fastutil/longs/Long2ObjectMap;Lnet/minecraft/core/BlockPos;)Ljava/util/Optional;", at = @At("HEAD"), cancellable = true, require = 0)
    private static void lordalix$state(@Nullable class_1936 world, Long2ObjectMap<?> chunks, class_2338 pos,
                                            CallbackInfoReturnable<Optional<class_2680>> result) {
        CubeWorld cubes = lordalix$cubes(world);
        if (cubes != null) result.setReturnValue(cubes.isLoaded(pos) ? Optional.of(cubes.getBlockState(pos)) : Optional.empty());
    }

    /**
     * Same rule as the block-state hook: empty when unloaded, otherwise the cube world's fluid
     * state.
     */
    @Inject(method = "getFluidState(Lnet/minecraft/world/level/LevelAccessor;Lit/unimi/dsi/fastutil/longs/Long2ObjectMap;Lnet/minecraft/core/BlockPos;)Ljava/util/Optional;", at = @At("HEAD"), cancellable = true, require = 0)
    private static void lordalix$fluid(@Nullable class_1936 world, Long2ObjectMap<?> chunks, class_2338 pos,
                                            CallbackInfoReturnable<Optional<class_3610>> result) {
        CubeWorld cubes = lordalix$cubes(world);
        if (cubes != null) result.setReturnValue(cubes.isLoaded(pos) ? Optional.of(cubes.getFluidState(pos)) : Optional.empty());
    }

    /**
     * The cast cannot fail here, because lordalix$cubes returns non-null only for class_1937
     * instances; an unloaded position returns null.
     */
    @Inject(method = "getTileEntity(Lnet/minecraft/world/level/LevelAccessor;Lit/unimi/dsi/fastutil/longs/Long2ObjectMap;Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/entity/BlockEntity;", at = @At("HEAD"), cancellable = true, require = 0)
    private static void lordalix$tile(@Nullable class_1936 world, Long2ObjectMap<?> chunks, class_2338 pos,
                                           CallbackInfoReturnable<class_2586> result) {
        CubeWorld cubes = lordalix$cubes(world);
        if (cubes != null) result.setReturnValue(cubes.isLoaded(pos) ? ((class_1937) world).method_8321(pos) : null);
    }

    @Inject(method = "getTileEntity(Ljava/lang/Class;Lnet/minecraft/world/level/LevelAccessor;Lit/unimi/dsi/fastutil/longs/Long2ObjectMap;Lnet/minecraft/core/BlockPos;Z)Lnet/minecraft/world/level/block/entity/BlockEntity;", at = @At("HEAD"), cancellable = true, require = 0)
    private static void lordalix$typedTile(Class<?> type, @Nullable class_1936 world, Long2ObjectMap<?> chunks,
                                                class_2338 pos, boolean logWrongType, CallbackInfoReturnable<class_2586> result) {
        CubeWorld cubes = lordalix$cubes(world);
        // A non-cubic world leaves the result unset, so Mekanism's typed lookup runs unchanged.
        if (cubes == null) return;
        class_2586 tile = cubes.isLoaded(pos) ? ((class_1937) world).method_8321(pos) : null;
        // isInstance is false for null, so an unloaded position and a block entity of the wrong
        // class both give null.
        result.setReturnValue(type.isInstance(tile) ? tile : null);
    }
}
