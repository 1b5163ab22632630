package io.lordalix.minecraft.cubic.client;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionf;
import org.joml.Quaternionfc;

/**
 * The inputs of the last far-terrain pick, held so that a pick whose inputs have not changed can be told
 * apart from one that has.
 */
final class FarPickState {

	/** Whether the values below hold anything: false before the first question and after {@link #invalidate}. */
	private boolean valid;

	private double x;
	private double y;
	private double z;

	private final Quaternionf rotation = new Quaternionf();

	private final Matrix4f frustum = new Matrix4f();

	private double frustumX;
	private double frustumY;
	private double frustumZ;

	private int columns;
	private int meshes;
	private int finest;

	private int hole;

	private boolean band;

	/** How many times {@link #invalidate} has been called. */
	private int invalidated;

	/** Whether any of these moved since the last question; a change is recorded as the new state. */
	boolean changed(double x, double y, double z, Quaternionfc rotation, Matrix4fc frustum,
			double frustumX, double frustumY, double frustumZ,
			int columns, int meshes, int finest, int hole, boolean band) {
		// Compared exactly: the smallest move counts as a change, and a NaN coordinate counts as
		// one every time, since NaN never equals itself.
		boolean changed = !valid
				|| this.x != x
				|| this.y != y
				|| this.z != z
				|| !this.rotation.equals(rotation)
				|| !this.frustum.equals(frustum)
				|| this.frustumX != frustumX
				|| this.frustumY != frustumY
				|| this.frustumZ != frustumZ
				|| this.columns != columns
				|| this.meshes != meshes
				|| this.finest != finest
				|| this.hole != hole
				|| this.band != band;
		if (changed) {
			valid = true;
			this.x = x;
			this.y = y;
			this.z = z;
			// The quaternion and matrix are copied into held objects, so the caller may keep
			// changing its own.
			this.rotation.set(rotation);
			this.frustum.set(frustum);
			this.frustumX = frustumX;
			this.frustumY = frustumY;
			this.frustumZ = frustumZ;
			this.columns = columns;
			this.meshes = meshes;
			this.finest = finest;
			this.hole = hole;
			this.band = band;
		}
		return changed;
	}

	/** Makes the next {@link #changed} answer yes, whatever it is given. */
	void invalidate() {
		valid = false;
		// Counted on every call, even when the state was already invalid.
		invalidated += 1;
	}

	int invalidations() {
		return invalidated;
	}
}
