package io.lordalix.minecraft.cubic.mixin;

import io.lordalix.minecraft.cubic.CubeWorld;
import io.lordalix.minecraft.cubic.CubicLevel;
import io.lordalix.minecraft.cubic.jet.JetStream;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Holds a living entity in a cubic level still, with its motion zeroed and {@code travel} skipped, while the cube at
 * its feet or the one two blocks below is not there yet. Jetstream flight above the terrain is left alone.
 */
@Mixin(net.minecraft.class_1309.class)
abstract class CubicTravelMixin {
    @Inject(method = "travel(Lnet/minecraft/world/phys/Vec3;)V", at = @At("HEAD"), cancellable = true)
    private void lordalix$waitForCubes(net.minecraft.class_243 input, CallbackInfo info) {
        net.minecraft.class_1309 self = (net.minecraft.class_1309) (Object) this;
        // Block coordinates of the entity's feet; the cubes are looked up by these.
        int x = self.method_31477(), y = self.method_31478(), z = self.method_31479();
        CubeWorld cubes = CubicLevel.at(self.method_37908(), x, z);
        // Jetstream flight is checked only after the level is known to have cubes.
        if (cubes == null || JetStream.aboveTerrain(self)) return;
        if (cubes.cubeAtBlock(x, y, z) != null && cubes.cubeAtBlock(x, y - 2, z) != null) return;  // the stack is intact: trust the cubes
        // Motion is zeroed so the entity does not carry stale velocity into the first tick after
        // its cubes arrive.
        self.method_18799(net.minecraft.class_243.field_1353);
        info.cancel();
    }
}
