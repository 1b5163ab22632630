/*
 * Marks candidate rows in a bitset of height × 256 bits, indexed row * 256 + cell. The marked rows
 * are the whole top row, every row of the border columns, the full span of see-through runs, and,
 * around each run that is see-through or whose state reports method_26215, the rows just outside
 * it in its own column plus its span widened by one in each in-column neighbour. Each cell's runs
 * are walked bottom up, each starting where the previous one ended.
 */
package io.lordalix.minecraft.cubic.client;

import io.lordalix.minecraft.cubic.gen.FarSurfacePacket;

import java.util.BitSet;

import net.minecraft.class_2680;

final class FarRunCandidates {
	private FarRunCandidates() {
	}

	static BitSet make(FarSurfacePacket packet) {
		int height = packet.height();
		BitSet candidates = new BitSet(height * 256);
		candidates.set((height - 1) * 256, height * 256);
		for (int cell = 0; cell < 256; cell++) {
			int x = cell & 15;
			int z = cell >> 4;
			if (x == 0 || x == 15 || z == 0 || z == 15) {
				mark(candidates, cell, 0, height, height);
			}
			int from = 0;
			for (int run = packet.firstRun(cell); run < packet.afterLastRun(cell); run++) {
				int to = packet.runEnd(run);
				class_2680 state = packet.runState(run);
				boolean water = FarMesher.seeThrough(state);
				if (water) {
					mark(candidates, cell, from, to, height);
				}
				if (state.method_26215() || water) {
					mark(candidates, cell, from - 1, from, height);
					mark(candidates, cell, to, to + 1, height);
					if (x > 0) {
						mark(candidates, cell - 1, from - 1, to + 1, height);
					}
					if (x < 15) {
						mark(candidates, cell + 1, from - 1, to + 1, height);
					}
					if (z > 0) {
						mark(candidates, cell - 16, from - 1, to + 1, height);
					}
					if (z < 15) {
						mark(candidates, cell + 16, from - 1, to + 1, height);
					}
				}
				from = to;
			}
		}
		return candidates;
	}

	private static void mark(BitSet candidates, int cell, int from, int to, int height) {
		// Clamping to [0, height) lets callers pass from - 1 = -1 or to + 1 = height.
		for (int row = Math.max(0, from); row < Math.min(to, height); row++) {
			candidates.set(row * 256 + cell);
		}
	}
}
