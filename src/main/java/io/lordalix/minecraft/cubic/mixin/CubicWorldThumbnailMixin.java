/*
 * In a cubic world, the automatic world thumbnail is gated by the cube renderer and the far
 * terrain instead of by the rendered-section count; other worlds keep the vanilla count.
 */
package io.lordalix.minecraft.cubic.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.lordalix.minecraft.cubic.client.ClientCubeWorld;
import io.lordalix.minecraft.cubic.client.WorldThumbnailReadiness;

import net.minecraft.class_757;
import net.minecraft.class_761;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** In a cubic world the thumbnail waits for the cube meshes and the far terrain instead of vanilla's rendered-section
 * count.
 */
@Mixin(class_757.class)
abstract class CubicWorldThumbnailMixin {
    /**
     * Replaces only the count that takeAutoScreenshot reads.
     */
    @WrapOperation(method = "takeAutoScreenshot",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/LevelRenderer;countRenderedSections()I"))
    private int lordalix$thumbnailSections(class_761 renderer, Operation<Integer> original) {
        ClientCubeWorld world = ClientCubeWorld.current();
        // No current cube world means a vanilla world, so the real count is returned.
        if (world == null) return original.call(renderer);
        // Reports 11 when WorldThumbnailReadiness accepts the visible meshes, pending work, drawn
        // far ranges and settled percentage, and 0 otherwise.
        return WorldThumbnailReadiness.ready(world.renderer().visibleMeshCount(), world.renderer().pendingCount(),
                world.far().drawnRanges(), world.far().settledInViewPercent()) ? 11 : 0;
    }
}
