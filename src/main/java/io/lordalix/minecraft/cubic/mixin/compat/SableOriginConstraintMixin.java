/*
 * Wraps the native constraint calls of Sable's Rapier constraint handles. For a scene with a
 * SableOrigin, the x and z of each anchor on body -1 are reduced by the origin's block x and z,
 * while anchors on other bodies, y values and rotations pass through. Each created handle is
 * reported with its two body ids through constraintAdded, and constraintRemoved runs before the
 * native removal. Frame updates and linear motor targets are adjusted from per-handle data the
 * origin holds; the motor shift is recorded only by the free-joint create hook. When
 * SableOrigin.find returns null, every call goes through as given.
 */
package io.lordalix.minecraft.cubic.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.lordalix.minecraft.cubic.compat.SableOrigin;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Moves constraint positions that belong to the terrain body (body -1) from world
 * coordinates into the scene's origin-relative physics coordinates, keeps world
 * frames shifted the same way, and corrects motor targets of free joints by the
 * offset recorded when they were created.
 */
@Pseudo
@Mixin(targets = {
    "dev.ryanhcode.sable.physics.impl.rapier.constraint.fixed.RapierFixedConstraintHandle",
    "dev.ryanhcode.sable.physics.impl.rapier.constraint.free.RapierFreeConstraintHandle",
    "dev.ryanhcode.sable.physics.impl.rapier.constraint.rotary.RapierRotaryConstraintHandle",
    "dev.ryanhcode.sable.physics.impl.rapier.constraint.generic.RapierGenericConstraintHandle",
    "dev.ryanhcode.sable.physics.impl.rapier.constraint.RapierConstraintHandle"
}, remap = false)
abstract class SableOriginConstraintMixin {
    // Descriptor of the native binding class, prefixed to each target method signature below.
    private static final String R3D = "Ldev/ryanhcode/sable/physics/impl/rapier/Rapier3D;";

    // With blockX 1000, body -1 and x 1005.5 this gives 5.5; any other body, or a null origin,
    // returns x unchanged. The z helper below applies the same rule with blockZ.
    private static double lordalix$x(SableOrigin origin, int body, double x) {
        return origin != null && body == -1 ? x - origin.blockX() : x;
    }

    private static double lordalix$z(SableOrigin origin, int body, double z) {
        return origin != null && body == -1 ? z - origin.blockZ() : z;
    }

    @WrapOperation(method = "create", require = 0, at = @At(value = "INVOKE",
        target = R3D + "addFixedConstraint(JIIDDDDDDDDDD)J"))
    private static long lordalix$fixed(long scene, int a, int b,
            double p1x, double p1y, double p1z, double p2x, double p2y, double p2z,
            double q1x, double q1y, double q1z, double q1w,
            Operation<Long> original) {
        SableOrigin origin = SableOrigin.find(scene);
        // Anchor 1 follows body a's rule and anchor 2 follows body b's, so a joint between two
        // non-terrain bodies reaches the scene unshifted.
        long handle = original.call(scene, a, b, lordalix$x(origin, a, p1x), p1y, lordalix$z(origin, a, p1z),
            lordalix$x(origin, b, p2x), p2y, lordalix$z(origin, b, p2z), q1x, q1y, q1z, q1w);
        // Reported only after the native call, since that call is what produces the handle.
        if (origin != null) origin.constraintAdded(handle, a, b);
        return handle;
    }

    /**
     * A free joint on the terrain body gets its first anchor at zero in x and z; the
     * offset from the anchor to the origin, expressed in the joint's rotation, is
     * recorded as the handle's motor shift.
     */
    @WrapOperation(method = "create", require = 0, at = @At(value = "INVOKE",
        target = R3D + "addFreeConstraint(JIIDDDDDDDDDD)J"))
    private static long lordalix$free(long scene, int a, int b,
            double p1x, double p1y, double p1z, double p2x, double p2y, double p2z,
            double q1x, double q1y, double q1z, double q1w,
            Operation<Long> original) {
        SableOrigin origin = SableOrigin.find(scene);
        // A free joint whose first body is not the terrain body, or one in a scene without an
        // origin, is created exactly like a fixed joint.
        if (origin == null || a != -1) {
            long handle = original.call(scene, a, b, lordalix$x(origin, a, p1x), p1y, lordalix$z(origin, a, p1z),
                lordalix$x(origin, b, p2x), p2y, lordalix$z(origin, b, p2z), q1x, q1y, q1z, q1w);
            if (origin != null) origin.constraintAdded(handle, a, b);
            return handle;
        }

        // The offset from anchor 1 to the origin, with y zeroed, is rotated by the inverse of the
        // joint rotation. With an identity rotation, origin (x 1000, z 2000) and anchor (x 1003, z
        // 1998), it is (-3, 0, 2).
        Vector3d delta = new Quaterniond(q1x, q1y, q1z, q1w)
            .transformInverse(new Vector3d(origin.blockX() - p1x, 0.0, origin.blockZ() - p1z));
        // Anchor 1 keeps its own y; anchor 2 and the rotation are handled as in the fixed case.
        long handle = original.call(scene, a, b, 0.0, p1y, 0.0,
            lordalix$x(origin, b, p2x), p2y, lordalix$z(origin, b, p2z),
            q1x, q1y, q1z, q1w);
        origin.constraintAdded(handle, a, b);
        // The three components are stored as an array indexed by axis, the form the motor hook
        // reads with shift[axis].
        origin.motorShift(handle, new double[] { delta.x, delta.y, delta.z });
        return handle;
    }

    /** Linear motor targets are reduced by the shift recorded for the handle, if any. */
    @WrapOperation(method = "setMotor", require = 0, at = @At(value = "INVOKE",
        target = R3D + "setConstraintMotor(JJIDDDZD)V"))
    private void lordalix$motor(long scene, long handle, int axis,
            double target, double comp, double damp, boolean infer, double max,
            Operation<Void> original) {
        SableOrigin origin = SableOrigin.find(scene);
        // Only axes 0 to 2 look up a shift. When the origin is missing or motorShift gives null,
        // the target passes through unchanged.
        double[] shift = axis > 2 || origin == null ? null : origin.motorShift(handle);
        // Example: a stored x shift of -3 and an axis 0 target of 2 send 5 to the native call;
        // compliance, damping and the other arguments are untouched.
        original.call(scene, handle, axis, shift == null ? target : target - shift[axis], comp, damp, infer, max);
    }

    @WrapOperation(method = "create", require = 0, at = @At(value = "INVOKE",
        target = R3D + "addRotaryConstraint(JIIDDDDDDDDDDDD)J"))
    private static long lordalix$rotary(long scene, int a, int b,
            double p1x, double p1y, double p1z, double p2x, double p2y, double p2z,
            double l1x, double l1y, double l1z, double l2x, double l2y, double l2z,
            Operation<Long> original) {
        SableOrigin origin = SableOrigin.find(scene);
        long handle = original.call(scene, a, b, lordalix$x(origin, a, p1x), p1y, lordalix$z(origin, a, p1z),
            lordalix$x(origin, b, p2x), p2y, lordalix$z(origin, b, p2z), l1x, l1y, l1z, l2x, l2y, l2z);
        if (origin != null) origin.constraintAdded(handle, a, b);
        return handle;
    }

    @WrapOperation(method = "create", require = 0, at = @At(value = "INVOKE",
        target = R3D + "addGenericConstraint(JIIDDDDDDDDDDDDDDI)J"))
    private static long lordalix$generic(long scene, int a, int b,
            double p1x, double p1y, double p1z, double p2x, double p2y, double p2z,
            double f1x, double f1y, double f1z, double f1w,
            double f2x, double f2y, double f2z, double f2w, int mask,
            Operation<Long> original) {
        SableOrigin origin = SableOrigin.find(scene);
        long handle = original.call(scene, a, b, lordalix$x(origin, a, p1x), p1y, lordalix$z(origin, a, p1z),
            lordalix$x(origin, b, p2x), p2y, lordalix$z(origin, b, p2z),
            f1x, f1y, f1z, f1w, f2x, f2y, f2z, f2w, mask);
        if (origin != null) origin.constraintAdded(handle, a, b);
        return handle;
    }

    /** Frames that the origin marks as world frames are shifted into physics coordinates. */
    @WrapOperation(method = {"setFrame1", "setFrame2"}, require = 0, at = @At(value = "INVOKE",
        target = R3D + "setConstraintFrame(JJIDDDDDDD)V"))
    private void lordalix$frame(long scene, long handle, int which,
            double x, double y, double z, double qx, double qy, double qz, double qw,
            Operation<Void> original) {
        SableOrigin origin = SableOrigin.find(scene);
        // Unlike creation, the choice depends on the origin's record for this handle and frame
        // index, not on a body id; y and the rotation are never changed.
        if (origin != null && origin.worldFrame(handle, which)) {
            x -= origin.blockX();
            z -= origin.blockZ();
        }
        original.call(scene, handle, which, x, y, z, qx, qy, qz, qw);
    }

    @WrapOperation(method = "remove", require = 0, at = @At(value = "INVOKE",
        target = R3D + "removeConstraint(JJ)V"))
    private void lordalix$forget(long scene, long handle, Operation<Void> original) {
        SableOrigin origin = SableOrigin.find(scene);
        // The origin is updated first, and only then is the native removal run.
        if (origin != null) origin.constraintRemoved(handle);
        original.call(scene, handle);
    }
}
