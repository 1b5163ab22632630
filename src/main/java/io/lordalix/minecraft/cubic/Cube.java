package io.lordalix.minecraft.cubic;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2826;

/** A single 16³ chunk-section cube addressed by grid coordinates (y may be negative). */
public final class Cube {
	public final int x;
	public final int y;
	public final int z;
	/** Packed {@link CubeKey}. */
	public final long key;
	public final class_2826 section;

	/** Block entities keyed by world-absolute position. */
	final Map<class_2338, class_2586> blockEntities = new HashMap<>();

	/**
	 * Set by both markModified and markUnsaved; only markModified also sets edited.
	 */
	volatile boolean modified;

	/** Modified since first ever creation or pulling from world generator. */
	volatile boolean edited;

	/** Changes not yet written to the save. */
	volatile boolean dirty;

	volatile boolean reshaped;

	public Cube(int x, int y, int z, class_2826 section) {
		this.x = x;
		this.y = y;
		this.z = z;
		// Coordinates are cube grid units, one per 16 blocks.
		this.key = CubeKey.pack(x, y, z);
		this.section = section;
	}

	public class_2680 get(int bx, int by, int bz) {
		// Masking lets callers pass world-absolute block coordinates.
		return section.method_12254(bx & 15, by & 15, bz & 15);
	}

	public class_2338 origin() {
		return new class_2338(x << 4, y << 4, z << 4);
	}

	public boolean isEmpty() {
		return section.method_38292();
	}

	/** Block entities of this cube, keyed by world-absolute position. */
	public Map<class_2338, class_2586> blockEntities() {
		return blockEntities;
	}

	public boolean modified() {
		return modified;
	}

	/** Marks the cube changed by an edit: it needs saving and no longer counts as untouched. */
	public void markModified() {
		this.modified = true;
		this.dirty = true;
		// edited decides whether CubeCodec writes the untouched flag.
		this.edited = true;
	}

	/** Marks the cube as needing a save without counting it as edited. */
	void markUnsaved() {
		this.modified = true;
		this.dirty = true;
	}

	/** Whether the world-absolute position lies inside this cube's 16³ volume. */
	public boolean contains(class_2338 pos) {
		// The arithmetic shift floors, so block -1 falls in cube -1, not 0.
		return (pos.method_10263() >> 4) == x && (pos.method_10264() >> 4) == y && (pos.method_10260() >> 4) == z;
	}
}
