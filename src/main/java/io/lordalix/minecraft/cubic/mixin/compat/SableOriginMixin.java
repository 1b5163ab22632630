/*
 * Wraps the native calls of Sable's Rapier physics pipeline in a level that CubicLevel.of
 * recognises. The x and z of body poses, teleports, contraption transforms, block changes and
 * static chunk positions enter the native scene reduced by a per-scene SableOrigin, and poses read
 * back get the same amounts added. The origin is keyed by the scene handle. Init, body creation
 * and static chunk addition obtain it through SableOrigin.of. Later calls look it up with find and
 * pass through unchanged when it returns null, and dispose drops it before the native scene is
 * disposed. Body and chunk additions and removals are reported to the origin as they happen.
 */
package io.lordalix.minecraft.cubic.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.lordalix.minecraft.cubic.CubicLevel;
import io.lordalix.minecraft.cubic.compat.SableOrigin;

import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Keeps the physics scene of a cubic level in coordinates relative to the scene's
 * origin: bodies, poses and terrain chunks are shifted on the way into Rapier and
 * poses are shifted back when they are read.
 */
@Pseudo
@Mixin(targets = "dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline", remap = false)
abstract class SableOriginMixin {
    /**
     * Shadowed from the pipeline; every cubic-level check in these hooks is made against it.
     */
    @Shadow private class_3218 level;

    private static final String R3D = "Ldev/ryanhcode/sable/physics/impl/rapier/Rapier3D;";

    /**
     * Shifts a pose buffer in place: index 0 loses blockX and index 2 loses blockZ, while index 1
     * and later entries are left alone. Because the array is the caller's own, the caller also
     * holds the shifted values afterwards.
     */
    private static void lordalix$toPhysics(SableOrigin origin, double[] buf) {
        buf[0] -= origin.blockX();
        buf[2] -= origin.blockZ();
    }

    @WrapOperation(method = "init", require = 0, at = @At(value = "INVOKE",
        target = R3D + "initialize(DDDD)J"))
    private long lordalix$init(double x, double y, double z, double dt,
            Operation<Long> original) {
        long handle = original.call(x, y, z, dt);
        // Only cubic levels get an origin at start-up; the returned origin is not kept here.
        if (CubicLevel.of(level) != null) SableOrigin.of(handle);
        return handle;
    }

    @WrapOperation(method = "add", require = 0, at = @At(value = "INVOKE",
        target = R3D + "createSubLevel(JI[D)V"))
    private void lordalix$createShip(long handle, int id, double[] buf,
            Operation<Void> original) {
        if (CubicLevel.of(level) != null) {
            SableOrigin origin = SableOrigin.of(handle);
            // bodyAdded sees the world x and z, and the shift below reads blockX and blockZ only
            // after it has run.
            origin.bodyAdded(buf[0], buf[2]);
            lordalix$toPhysics(origin, buf);
        }
        original.call(handle, id, buf);
    }

    @WrapOperation(method = "add", require = 0, at = @At(value = "INVOKE",
        target = R3D + "createKinematicContraption(JII[D)V"))
    private void lordalix$createContraption(long handle, int id, int index, double[] buf,
            Operation<Void> original) {
        if (CubicLevel.of(level) != null) {
            SableOrigin origin = SableOrigin.of(handle);
            origin.bodyAdded(buf[0], buf[2]);
            lordalix$toPhysics(origin, buf);
        }
        original.call(handle, id, index, buf);
    }

    @WrapOperation(method = "remove", require = 0, at = @At(value = "INVOKE",
        target = R3D + "removeSubLevel(JI)V"))
    private void lordalix$removeShip(long handle, int id, Operation<Void> original) {
        // Uses find and checks for null, so scenes without an origin are passed straight through.
        SableOrigin origin = SableOrigin.find(handle);
        if (origin != null) origin.bodyRemoved();
        original.call(handle, id);
    }

    @WrapOperation(method = "remove", require = 0, at = @At(value = "INVOKE",
        target = R3D + "removeKinematicContraption(JI)V"))
    private void lordalix$removeContraption(long handle, int id, Operation<Void> original) {
        SableOrigin origin = SableOrigin.find(handle);
        if (origin != null) origin.bodyRemoved();
        original.call(handle, id);
    }

    @WrapOperation(method = "dispose", require = 0, at = @At(value = "INVOKE",
        target = R3D + "dispose(J)V"))
    private void lordalix$dispose(long handle, Operation<Void> original) {
        // The origin entry for the handle is dropped first, then the native scene is disposed.
        SableOrigin.drop(handle);
        original.call(handle);
    }

    @WrapOperation(method = "updateContraptionPose", require = 0, at = @At(value = "INVOKE",
        target = R3D + "setKinematicContraptionTransform(JI[D[D[D)V"))
    private void lordalix$moveContraption(long handle, int id, double[] com, double[] pose,
            double[] vel, Operation<Void> original) {
        SableOrigin origin = SableOrigin.find(handle);
        // Only the pose is shifted; com and vel reach the native call as given.
        if (origin != null) lordalix$toPhysics(origin, pose);
        original.call(handle, id, com, pose, vel);
    }

    @WrapOperation(method = "teleport", require = 0, at = @At(value = "INVOKE",
        target = R3D + "teleportObject(JIDDDDDDD)V"))
    private void lordalix$teleport(long handle, int id, double x, double y, double z,
            double qx, double qy, double qz, double qw, Operation<Void> original) {
        SableOrigin origin = SableOrigin.find(handle);
        if (origin != null) {
            x -= origin.blockX();
            z -= origin.blockZ();
        }
        original.call(handle, id, x, y, z, qx, qy, qz, qw);
    }

    @WrapOperation(method = "readPose", require = 0, at = @At(value = "INVOKE",
        target = R3D + "getPose(JI[D)V"))
    private void lordalix$readPose(long handle, int id, double[] buf,
            Operation<Void> original) {
        // The native call fills buf first, so the origin is added afterwards: a physics x of 5.5
        // with blockX 1000 comes back as 1005.5.
        original.call(handle, id, buf);
        SableOrigin origin = SableOrigin.find(handle);
        if (origin != null) {
            buf[0] += origin.blockX();
            buf[2] += origin.blockZ();
        }
    }

    @WrapOperation(method = "handleChunkSectionAddition", require = 0, at = @At(value = "INVOKE",
        target = R3D + "addChunk(JIII[IZI)V"))
    private void lordalix$addChunk(long handle, int cx, int cy, int cz, int[] version,
            boolean isStatic, int id, Operation<Void> original) {
        // Dynamic chunks, and chunks of non-cubic levels, bypass the origin completely.
        if (!isStatic || CubicLevel.of(level) == null) {
            original.call(handle, cx, cy, cz, version, isStatic, id);
            return;
        }
        SableOrigin origin = SableOrigin.of(handle);
        // The chunk is reported in its unshifted chunk coordinates before chunkX and chunkZ
        // translate it; cy is never changed.
        origin.chunkAdded(cx, cy, cz);
        original.call(handle, origin.chunkX(cx), cy, origin.chunkZ(cz), version, isStatic, id);
    }

    @WrapOperation(method = "handleChunkSectionRemoval", require = 0, at = @At(value = "INVOKE",
        target = R3D + "removeChunk(JIIIZ)V"))
    private void lordalix$removeChunk(long handle, int cx, int cy, int cz, boolean isStatic,
            Operation<Void> original) {
        // Only static chunks consult the origin, matching the addition path, so a dynamic chunk is
        // removed at the same coordinates it was added with.
        SableOrigin origin = isStatic ? SableOrigin.find(handle) : null;
        if (origin == null) {
            original.call(handle, cx, cy, cz, isStatic);
            return;
        }
        origin.chunkRemoved(cx, cy, cz);
        original.call(handle, origin.chunkX(cx), cy, origin.chunkZ(cz), isStatic);
    }

    @WrapOperation(method = "handleBlockChange", require = 0, at = @At(value = "INVOKE",
        target = R3D + "changeBlock(JIIII)V"))
    private void lordalix$changeBlock(long handle, int x, int y, int z, int state,
            Operation<Void> original) {
        // Changes inside a cubic level are shifted by the origin, and dropped while
        // the scene has no origin set yet.
        if (CubicLevel.at(level, x, z) != null) {
            SableOrigin origin = SableOrigin.find(handle);
            if (origin == null || !origin.isSet()) return;
            x -= origin.blockX();
            z -= origin.blockZ();
        }
        original.call(handle, x, y, z, state);
    }
}
