/*
 * Builds a smoothed top surface for one 16×16 column. The constructor samples an 18×18 cell grid
 * (the column plus a one-cell ring from side and diagonal neighbours) and turns it into 18×18
 * points with averaged height, colour and a slope normal. emit greedily merges flat quads into
 * packed top quads, adds edge strips, and returns the point grid.
 */
package io.lordalix.minecraft.cubic.client;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import net.minecraft.class_1959;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_2826;
import net.minecraft.class_3532;
import net.minecraft.class_6880;

final class FarSmoothGround {
	/**
	 * Cells run from -1 to 16 on each axis; cell() shifts by one so -1 lands at index 0.
	 */
	private static final int CELLS = 18;

	final FarColumnMesh builder;
	final FarMesher.Job job;
	final int voxel;
	final int[] height = new int[CELLS * CELLS];
	final int[] rgb = new int[CELLS * CELLS];
	final class_2680[] state = new class_2680[CELLS * CELLS];
	final class_6880<class_1959>[] biome = new class_6880[CELLS * CELLS];
	final float[] pointHeight = new float[CELLS * CELLS];
	final int[] pointRgb = new int[CELLS * CELLS];
	final int[] pointNormal = new int[CELLS * CELLS];

	FarSmoothGround(FarColumnMesh builder) {
		this.builder = builder;
		this.job = builder.job;
		this.voxel = builder.voxel;
		boolean[] known = new boolean[CELLS * CELLS];
		for (int cz = -1; cz <= 16; cz++) {
			for (int cx = -1; cx <= 16; cx++) {
				known[cell(cx, cz)] = read(cx, cz);
			}
		}
		// Ring cells whose neighbour is missing copy height and colour from the nearest interior
		// cell, e.g. (-1, 5) copies (0, 5); their state and biome stay null.
		for (int cz = -1; cz <= 16; cz++) {
			for (int cx = -1; cx <= 16; cx++) {
				int at = cell(cx, cz);
				if (!known[at]) {
					int from = cell(class_3532.method_15340(cx, 0, 15), class_3532.method_15340(cz, 0, 15));
					height[at] = height[from];
					rgb[at] = rgb[from];
				}
			}
		}
		for (int gz = 0; gz < CELLS; gz++) {
			for (int gx = 0; gx < CELLS; gx++) {
				point(gx, gz);
			}
		}
	}

	private static int cell(int cx, int cz) {
		return (cz + 1) * CELLS + cx + 1;
	}

	private boolean read(int cx, int cz) {
		class_2826[] sections;
		int bottom;
		char[] drops;
		boolean insideX = cx >= 0 && cx < 16;
		boolean insideZ = cz >= 0 && cz < 16;
		if (insideX && insideZ) {
			sections = job.sections();
			bottom = job.bottom();
			drops = job.drops();
		} else {
			// With both coordinates outside, a diagonal is picked, indexed 0 to 3 by the signs of
			// cz then cx, e.g. cx = 16, cz = -1 gives 1; with one outside, a side is picked.
			FarMesher.Side side = !insideX && !insideZ
					? job.diagonals() == null ? null : job.diagonals()[(cz < 0 ? 0 : 2) + (cx < 0 ? 0 : 1)]
					: job.sides() == null ? null : job.sides()[FarMesher.side(cx, cz)];
			if (side == null || side.sections() == null) {
				return false;
			}
			sections = side.sections();
			bottom = side.bottom();
			drops = side.drops();
		}
		int x = cx & 15;
		int z = cz & 15;
		int row = FarMesher.top(sections, x, z, true);
		int at = cell(cx, cz);
		// Height is in voxels above this column's bottom: each unit of bottom difference adds 16
		// rows, then the cell's drop is subtracted.
		height[at] = (row + 1 + (bottom - job.bottom()) * 16) * voxel - drops[z * 16 + x];
		class_2680 top = row < 0 ? FarMesher.GROUND : sections[row >> 4].method_12254(x, row & 15, z);
		class_6880<class_1959> holder = row < 0 ? null
				: sections[row >> 4].method_38294().method_12321(x >> 2, (row & 15) >> 2, z >> 2);
		FarFaces.Face face = job.faces().face(top, class_2350.field_11036);
		rgb[at] = FarMesher.multiply(face.rgb(), job.faces().tint(top, holder, face));
		state[at] = top;
		biome[at] = holder;
		return true;
	}

	/**
	 * Grid point g sits at g - 0.5 in cell coordinates clamped to the column: 0 → 0, 1 → 0.5, 17 →
	 * 16.
	 */
	static float place(int g) {
		return class_3532.method_15363(g - 0.5f, 0.0f, 16.0f);
	}

	/**
	 * Edge points 0 and 17 cover the two cells across the border (-1..0, 15..16); inner points
	 * cover only cell g - 1.
	 */
	private static int first(int g) {
		return g == 0 ? -1 : g == CELLS - 1 ? 15 : g - 1;
	}

	private static int last(int g) {
		return g == 0 ? 0 : g == CELLS - 1 ? 16 : g - 1;
	}

	private void point(int gx, int gz) {
		float heightSum = 0;
		float redSum = 0;
		float greenSum = 0;
		float blueSum = 0;
		float slopeX = 0;
		float slopeZ = 0;
		int count = 0;
		for (int cz = first(gz); cz <= last(gz); cz++) {
			for (int cx = first(gx); cx <= last(gx); cx++) {
				int at = cell(cx, cz);
				int colour = rgb[at];
				heightSum += height[at];
				redSum += colour >> 16 & 255;
				greenSum += colour >> 8 & 255;
				blueSum += colour & 255;
				count++;
			}
		}
		int xSamples = 0;
		int zSamples = 0;
		for (int cz = first(gz); cz <= last(gz); cz++) {
			slopeX += slope(first(gx), last(gx), cz, true);
			xSamples++;
		}
		for (int cx = first(gx); cx <= last(gx); cx++) {
			slopeZ += slope(first(gz), last(gz), cx, false);
			zSamples++;
		}
		int at = gz * CELLS + gx;
		pointHeight[at] = heightSum / count;
		pointRgb[at] = Math.round(redSum / count) << 16 | Math.round(greenSum / count) << 8 | Math.round(blueSum / count);
		pointNormal[at] = FarMesher.normalCode(slopeX / xSamples, slopeZ / zSamples);
	}

	/**
	 * Two distinct cells give their own difference; a single cell compares its neighbours on both
	 * sides, e.g. cell 4 uses 3 and 5 over 2 × voxel.
	 */
	private float slope(int from, int to, int across, boolean alongX) {
		int low;
		int high;
		if (from != to) {
			low = from;
			high = to;
		} else {
			low = Math.max(-1, from - 1);
			high = Math.min(16, from + 1);
		}
		int lowHeight = alongX ? height[cell(low, across)] : height[cell(across, low)];
		int highHeight = alongX ? height[cell(high, across)] : height[cell(across, high)];
		return (float) (highHeight - lowHeight) / ((high - low) * voxel);
	}

	int[] emit(IntArrayList[] groups) {
		// Quad (qx, qz) spans points qx..qx+1 and qz..qz+1, so 17 quads cover the 18 points.
		int quads = 17;
		long[] looks = new long[quads * quads];
		boolean[] flat = new boolean[quads * quads];
		for (int qz = 0; qz < quads; qz++) {
			for (int qx = 0; qx < quads; qx++) {
				looks[qz * quads + qx] = look(qx, qz);
				int nw = qz * CELLS + qx;
				int ne = nw + 1;
				int sw = nw + CELLS;
				int se = sw + 1;
				// A quad is flat when its four corner points agree in height, colour and normal;
				// only flat quads merge.
				flat[qz * quads + qx] = pointHeight[nw] == pointHeight[ne] && pointHeight[nw] == pointHeight[sw]
						&& pointHeight[nw] == pointHeight[se] && pointRgb[nw] == pointRgb[ne]
						&& pointRgb[nw] == pointRgb[sw] && pointRgb[nw] == pointRgb[se]
						&& pointNormal[nw] == pointNormal[ne] && pointNormal[nw] == pointNormal[sw]
						&& pointNormal[nw] == pointNormal[se];
			}
		}
		boolean[] used = new boolean[quads * quads];
		for (int qz = 0; qz < quads; qz++) {
			for (int qx = 0; qx < quads; qx++) {
				int at = qz * quads + qx;
				if (used[at]) {
					continue;
				}
				int width = 1;
				int depth = 1;
				if (flat[at]) {
					// Width stops at 16 so width - 1 fits the four bits pack gives it below the
					// light.
					while (qx + width < quads && width < 16
							&& mergeable(at, qz * quads + qx + width, flat, used, looks)) {
						width++;
					}
					grow: while (qz + depth < quads) {
						for (int k = 0; k < width; k++) {
							if (!mergeable(at, (qz + depth) * quads + qx + k, flat, used, looks)) {
								break grow;
							}
						}
						depth++;
					}
				}
				for (int t = 0; t < depth; t++) {
					for (int k = 0; k < width; k++) {
						used[(qz + t) * quads + qx + k] = true;
					}
				}
				pack(groups[class_2350.field_11036.method_10146()], 6, qx, qz, width, depth - 1, looks[at], 0);
			}
		}
		// Edge strips use an extent of voxel / 2, e.g. 8 for voxel 16; sides 0 and 1 run along x
		// at z = 0 and 17, sides 2 and 3 along z at x = 0 and 17.
		int depth = 8 * voxel / 16;
		for (int side = 0; side < 4; side++) {
			for (int along = 0; along < quads; along++) {
				int qx = side == 3 ? quads - 1 : side == 2 ? 0 : along;
				int qz = side == 1 ? quads - 1 : side == 0 ? 0 : along;
				int x = side == 3 ? 17 : side == 2 ? 0 : along;
				int z = side == 1 ? 17 : side == 0 ? 0 : along;
				pack(groups[6 + side], 7, x, z, 1, depth, look(qx, qz), side);
			}
		}
		int[] grid = new int[CELLS * CELLS * 4];
		for (int i = 0; i < CELLS * CELLS; i++) {
			// The fourth int stays 0 unless textured, where inner points carry the look id plus
			// one.
			grid[i * 4] = Math.round(pointHeight[i]);
			grid[i * 4 + 1] = pointRgb[i];
			grid[i * 4 + 2] = pointNormal[i];
		}
		if (job.textured()) {
			for (int cz = 0; cz < 16; cz++) {
				for (int cx = 0; cx < 16; cx++) {
					int at = cell(cx, cz);
					grid[((cz + 1) * CELLS + cx + 1) * 4 + 3] = job.looks().id(job.faces(), state[at],
							class_2350.field_11036, biome[at], true) + 1;
				}
			}
		}
		return grid;
	}

	private static boolean mergeable(int at, int other, boolean[] flat, boolean[] used, long[] looks) {
		return flat[other] && !used[other] && looks[other] == looks[at];
	}

	private long look(int qx, int qz) {
		int best = -1;
		for (int cz = Math.max(0, qz - 1); cz <= Math.min(15, qz); cz++) {
			for (int cx = Math.max(0, qx - 1); cx <= Math.min(15, qx); cx++) {
				int at = cell(cx, cz);
				// The highest of up to four interior cells around the quad decides its look; ties
				// keep the first found.
				if (best < 0 || height[at] > height[best]) {
					best = at;
				}
			}
		}
		int cx = best % CELLS - 1;
		int cz = best / CELLS - 1;
		int own = cz * 16 + cx;
		float surface = builder.surface[own];
		// Sky is 15 minus the gap between the column surface and height / 256, clamped to 0..15;
		// e.g. surface 10 and height 512 give 15 - 8 = 7.
		int sky = class_3532.method_15340(15 - (int) (surface - height[best] / 256f), 0, 15);
		class_6880<class_1959> holder = biome[best];
		int id = job.looks().id(job.faces(), state[best], class_2350.field_11036, holder, job.textured());
		return (long) id << 8 | sky;
	}

	private void pack(IntArrayList out, int kind, int x, int z, int width, int extent, long look, int side) {
		int slot = job.slot();
		int light = (int) (look & 255);
		// First int: x bits 0–4, z 5–9, kind 10–12, width - 1 13–16, light 17–24, low 7 slot bits
		// 25–31; the third int holds a 20-bit extent with the rest of the slot above it, and the
		// fourth a 20-bit look id with the side above it.
		out.add(x | z << 5 | kind << 10 | width - 1 << 13 | light << 17 | (slot & 127) << 25);
		out.add(0);
		out.add(Math.min(extent, 1048575) | slot >>> 7 << 20);
		out.add((int) (look >>> 8) & 1048575 | side << 20);
	}
}
