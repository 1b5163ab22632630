package io.lordalix.minecraft.cubic.gen;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.class_2826;

/** Output of a far column generation. */
public final class FarColumn {

	/** Lowest block of the column. */
	public int bottom;

	/**
	 * Optional compact run-based form of the column; may be null.
	 */
	public @Nullable FarSurfacePacket packet;

	/** Generated sections of the column. */
	public final List<class_2826> sections = new ArrayList<>();

	/** Per-cell surface drops of the 16x16 column. */
	public final short[] drops = new short[256];

}
