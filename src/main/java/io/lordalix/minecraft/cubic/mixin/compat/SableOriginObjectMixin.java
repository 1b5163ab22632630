/*
 * Wraps the native calls of Sable's Rapier box and rope handles when SableOrigin.find returns an
 * origin for the scene. Positions sent to the scene lose the origin's block x and z, and box poses
 * and rope points read back gain them. Creating a box or a non-empty rope reports its first
 * position to the origin through bodyAdded, and removing either reports bodyRemoved before the
 * native removal. These hooks only use find, so a scene without an origin passes everything
 * through.
 */
package io.lordalix.minecraft.cubic.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.lordalix.minecraft.cubic.compat.SableOrigin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Shifts boxes and ropes by the scene origin on their way into physics and back
 * out again, the same way sublevels are shifted.
 */
@Pseudo
@Mixin(targets = {
    "dev.ryanhcode.sable.physics.impl.rapier.box.RapierBoxHandle",
    "dev.ryanhcode.sable.physics.impl.rapier.rope.RapierRopeHandle"
}, remap = false)
abstract class SableOriginObjectMixin {
    private static final String R3D = "Ldev/ryanhcode/sable/physics/impl/rapier/Rapier3D;";

    @WrapOperation(method = "create", require = 0, at = @At(value = "INVOKE",
        target = R3D + "createBox(JIDDDD[D)V"))
    private static void lordalix$createBox(long handle, int id,
            double hx, double hy, double hz, double density, double[] buf,
            Operation<Void> original) {
        // bodyAdded gets the unshifted x and z from buf before they are reduced in place.
        SableOrigin origin = SableOrigin.find(handle);
        if (origin != null) {
            origin.bodyAdded(buf[0], buf[2]);
            buf[0] -= origin.blockX();
            buf[2] -= origin.blockZ();
        }
        original.call(handle, id, hx, hy, hz, density, buf);
    }

    @WrapOperation(method = "readPose", require = 0, at = @At(value = "INVOKE",
        target = R3D + "getPose(JI[D)V"))
    private void lordalix$readBox(long handle, int id, double[] buf,
            Operation<Void> original) {
        // The native call fills the buffer first and it is corrected afterwards, so its x and z
        // come back in world coordinates.
        original.call(handle, id, buf);
        SableOrigin origin = SableOrigin.find(handle);
        if (origin != null) {
            buf[0] += origin.blockX();
            buf[2] += origin.blockZ();
        }
    }

    @WrapOperation(method = "remove", require = 0, at = @At(value = "INVOKE",
        target = R3D + "removeBox(JI)V"))
    private void lordalix$removeBox(long handle, int id, Operation<Void> original) {
        SableOrigin origin = SableOrigin.find(handle);
        if (origin != null) origin.bodyRemoved();
        original.call(handle, id);
    }

    @WrapOperation(method = "create", require = 0, at = @At(value = "INVOKE",
        target = R3D + "createRope(JDD[DI)J"))
    private static long lordalix$createRope(long handle, double thickness, double density,
            double[] points, int count, Operation<Long> original) {
        SableOrigin origin = SableOrigin.find(handle);
        // The count guard keeps an empty rope from reading points[0] and from being reported as a
        // body; for a non-empty rope, the first point is the position given to bodyAdded.
        if (origin != null && count > 0) {
            origin.bodyAdded(points[0], points[2]);
            // The same array is then handed to the native call, so whatever toPhysics does to it
            // is what the scene receives.
            origin.toPhysics(points, count);
        }
        return original.call(handle, thickness, density, points, count);
    }

    @WrapOperation(method = "readPose", require = 0, at = @At(value = "INVOKE",
        target = R3D + "queryRope(JJ)[D"))
    private double[] lordalix$readRope(long handle, long rope, Operation<double[]> original) {
        double[] points = original.call(handle, rope);
        SableOrigin origin = SableOrigin.find(handle);
        // A null array is returned as is; otherwise fromPhysics is applied to the returned array
        // itself, and that array is returned.
        if (origin != null && points != null) {
            origin.fromPhysics(points);
        }
        return points;
    }

    @WrapOperation(method = "addPoint", require = 0, at = @At(value = "INVOKE",
        target = R3D + "addRopePointAtStart(JJDDD)V"))
    private void lordalix$addRopePoint(long handle, long rope, double x, double y, double z,
            Operation<Void> original) {
        SableOrigin origin = SableOrigin.find(handle);
        if (origin != null) {
            x -= origin.blockX();
            z -= origin.blockZ();
        }
        original.call(handle, rope, x, y, z);
    }

    /** Only attachments to the terrain body (-1) are shifted by the origin. */
    @WrapOperation(method = "setAttachment", require = 0, at = @At(value = "INVOKE",
        target = R3D + "setRopeAttachment(JJIDDDZ)V"))
    private void lordalix$attachRope(long handle, long rope, int sub, double x, double y,
            double z, boolean atStart, Operation<Void> original) {
        SableOrigin origin = SableOrigin.find(handle);
        if (origin != null && sub == -1) {
            x -= origin.blockX();
            z -= origin.blockZ();
        }
        original.call(handle, rope, sub, x, y, z, atStart);
    }

    @WrapOperation(method = "remove", require = 0, at = @At(value = "INVOKE",
        target = R3D + "removeRope(JJ)J"))
    private long lordalix$removeRope(long handle, long rope, Operation<Long> original) {
        SableOrigin origin = SableOrigin.find(handle);
        // The native return value is passed back unchanged after the origin has been told.
        if (origin != null) origin.bodyRemoved();
        return original.call(handle, rope);
    }
}
