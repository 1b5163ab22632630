/*
 * Keeps a side map from each packed block position to a remembered position for cracks with
 * progress 0..9. destroyBlockProgress fills it, removeProgress prunes a key once the vanilla
 * progress map no longer holds it, and renderLevel reads it wherever it would rebuild a position
 * from a long key.
 */
package io.lordalix.minecraft.cubic.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.SortedSet;

import net.minecraft.class_2338;
import net.minecraft.class_3191;
import net.minecraft.class_761;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Remembers the position of every active break animation and draws the crack
 * at that remembered position instead of one unpacked from the key.
 */
@Mixin(class_761.class)
abstract class CubicDestroyProgressMixin {

    /**
     * The vanilla map from packed position to the progress entries there, read only to tell when
     * the last crack at a key is gone.
     */
    @Shadow
    @Final
    private Long2ObjectMap<SortedSet<class_3191>> field_20950;

    /** Packed position → remembered position of an active crack. */
    @Unique
    private final Long2ObjectOpenHashMap<class_2338> lordalix$crackPositions = new Long2ObjectOpenHashMap<>();

    @Inject(method = "destroyBlockProgress", at = @At("TAIL"))
    private void lordalix$remember(int breakerId, class_2338 pos, int progress, CallbackInfo ci) {
        // Progress outside 0..9, for example -1 or 10, leaves the side map unchanged.
        if (progress >= 0 && progress < 10) {
            // Stores the position from method_10062 under the packed key and overwrites any
            // earlier entry for that key.
            this.lordalix$crackPositions.put(pos.method_10063(), pos.method_10062());
        }
    }

    @Inject(method = "removeProgress", at = @At("TAIL"))
    private void lordalix$forget(class_3191 progress, CallbackInfo ci) {
        long key = progress.method_13991().method_10063();

        // At TAIL vanilla has already dropped this entry. Another breaker may still be cracking
        // the same block, so the remembered position stays while the key is still in the vanilla
        // map.
        if (!this.field_20950.containsKey(key)) {
            this.lordalix$crackPositions.remove(key);
        }
    }

    @WrapOperation(method = "renderLevel", at = @At(value = "INVOKE", target =
            "Lnet/minecraft/core/BlockPos;of(J)Lnet/minecraft/core/BlockPos;"))
    private class_2338 lordalix$realPosition(long shiftedKey, Operation<class_2338> original) {
        // A key that was never stored misses and falls back to vanilla unpacking.
        class_2338 real = this.lordalix$crackPositions.get(shiftedKey);

        return real != null ? real : original.call(shiftedKey);
    }
}
