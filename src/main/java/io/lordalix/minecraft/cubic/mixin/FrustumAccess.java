/*
 * Gives read-only access to a frustum's projection state, so culling code can reuse its matrix,
 * intersection tester and camera position.
 */
package io.lordalix.minecraft.cubic.mixin;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the frustum's matrix, intersection test and camera position.
 */
@Mixin(net.minecraft.class_4604.class)
public interface FrustumAccess {
    @Accessor("matrix") Matrix4f lordalix$matrix();
    @Accessor("intersection") FrustumIntersection lordalix$intersection();
    @Accessor("camX") double lordalix$camX();
    @Accessor("camY") double lordalix$camY();
    @Accessor("camZ") double lordalix$camZ();
}
