package io.lordalix.minecraft.cubic;

import java.util.Arrays;

import javax.annotation.Nullable;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2682;
import net.minecraft.class_2841;

/** Lighting of a cube from its 3×3×3 neighbourhood in a 48³ working volume: sky light from
 * the column tops, block light from emitters, both spread breadth-first. */
public final class CubeLight {
	/** Working-volume edge: the centre cube and one neighbouring cube on each side. */
	public static final int SIZE = 16 + 2 * 16;

	/**
	 * With SIZE 48, AREA is 2304 and VOLUME is 110592.
	 */
	public static final int AREA = SIZE * SIZE; // One horizontal layer of the working volume.
	public static final int VOLUME = AREA * SIZE;

	private static final class_2680 AIR = class_2246.field_10124.method_9564();

	/**
	 * Each thread reuses one field, and any growth of its queue persists for later calls.
	 */
	private static final ThreadLocal<Field> FIELDS = ThreadLocal.withInitial(Field::new);

	/** Whether lighting takes the fast paths; on unless the {@code lordalix.cubes.fastLight}
	 * property is {@code "false"}. */
	public static final boolean FAST_LIGHT = !"false".equals(System.getProperty("lordalix.cubes.fastLight"));

	private CubeLight() {
	}

	public static final class Field {
		public final class_2680[] states = new class_2680[VOLUME];
		public final byte[] sky = new byte[VOLUME];
		public final byte[] block = new byte[VOLUME];
		/**
		 * Cells are queued again whenever their level rises, so the queue can outgrow VOLUME;
		 * spread doubles it.
		 */
		private int[] queue = new int[VOLUME];
		/** Per-column scratch of the fast pass: the lowest directly sky-lit row of each column,
		 * {@link #SIZE} when there is none. */
		private final int[] lowest = new int[AREA];
	}

	public static int index(int x, int y, int z) {
		// x varies fastest, then z, then y. A step in z adds 48; a step in y adds 2304.
		return (y * SIZE + z) * SIZE + x;
	}

	/** Lights the 27 cubes around the centre one into this thread's reused field — consume it
	 * before the next call on this thread. {@code states} holds the 27 containers (null for
	 * air), {@code tops} the highest blocks of the nine columns (null for none). */
	public static Field light(@Nullable class_2841<class_2680>[] states, @Nullable int[][] tops, int cy) {
		return light(states, tops, cy, FAST_LIGHT);
	}

	public static Field light(@Nullable class_2841<class_2680>[] states, @Nullable int[][] tops, int cy, boolean fast) {
		Field field = FIELDS.get();

		if (fast) {
			fillFast(field, states);
			lightFast(field, states, tops, cy);
		} else {
			fill(field, states);
			light(field, tops, cy);
		}

		return field;
	}

	/** The 16³ centre: block light in the low nibble, sky light in the high. */
	public static byte[] centre(Field field) {
		byte[] light = new byte[4096];

		for (int y = 0; y < 16; y++) {
			for (int z = 0; z < 16; z++) {
				for (int x = 0; x < 16; x++) {
					int i = index(x + 16, y + 16, z + 16);
					// Levels never exceed 15, so each fits a nibble. The offset of 16 picks out
					// the centre cube.
					light[(y << 8) | (z << 4) | x] = (byte) (field.sky[i] << 4 | field.block[i]);
				}
			}
		}

		return light;
	}

	private static void fill(Field field, @Nullable class_2841<class_2680>[] containers) {
		class_2680[] states = field.states;

		for (int c = 0; c < 27; c++) {
			class_2841<class_2680> container = containers[c];
			// Container c sits at x = c % 3, z = c / 3 % 3, y = c / 9; c = 13 is the centre cube.
			int ox = (c % 3) * 16;
			int oz = (c / 3 % 3) * 16;
			int oy = (c / 9) * 16;

			for (int y = 0; y < 16; y++) {
				for (int z = 0; z < 16; z++) {
					int base = index(ox, oy + y, oz + z);

					if (container == null) {
						Arrays.fill(states, base, base + 16, AIR);
					} else {
						for (int x = 0; x < 16; x++) {
							states[base + x] = container.method_12321(x, y, z);
						}
					}
				}
			}
		}
	}

	/** Like {@link #fill}, but a container that can only hold one state fills row by row with
	 * that state. */
	private static void fillFast(Field field, @Nullable class_2841<class_2680>[] containers) {
		class_2680[] states = field.states;

		for (int c = 0; c < 27; c++) {
			class_2841<class_2680> container = containers[c];
			int ox = (c % 3) * 16;
			int oz = (c / 3 % 3) * 16;
			int oy = (c / 9) * 16;
			class_2680 only = container == null ? AIR : container.method_12321(0, 0, 0);

			// Read entry by entry only when the container may hold another state.
			if (container != null && container.method_19526(state -> state != only)) {
				for (int y = 0; y < 16; y++) {
					for (int z = 0; z < 16; z++) {
						int base = index(ox, oy + y, oz + z);

						for (int x = 0; x < 16; x++) {
							states[base + x] = container.method_12321(x, y, z);
						}
					}
				}
			} else {
				for (int y = 0; y < 16; y++) {
					for (int z = 0; z < 16; z++) {
						int base = index(ox, oy + y, oz + z);
						Arrays.fill(states, base, base + 16, only);
					}
				}
			}
		}
	}

	/** Light the state blocks; air blocks none. */
	public static int opacity(class_2680 state) {
		// Air is answered without querying the state.
		if (state.method_26215()) {
			return 0;
		} else {
			return state.method_26193(class_2682.field_12294, class_2338.field_10980);
		}
	}

	private static void light(Field field, @Nullable int[][] tops, int cy) {
		byte[] sky = field.sky;
		byte[] block = field.block;
		Arrays.fill(sky, (byte) 0);
		Arrays.fill(block, (byte) 0);
		// World y of row 0, the bottom of the cube below. For example, cy = 2 gives 16.
		int baseY = (cy - 1) << 4;

		for (int z = 0; z < SIZE; z++) {
			for (int x = 0; x < SIZE; x++) {
				int[] column = tops[(z >> 4) * 3 + (x >> 4)];
				// A missing column gets top -16385, which lights every row for any cy from -1023
				// up.
				int top = column == null ? -16385 : column[(z & 15) << 4 | x & 15];

				for (int y = SIZE - 1; y >= 0; y--) {
					if (baseY + y > top) {
						sky[index(x, y, z)] = 15;
					} else {
						break; // Direct sky is a column prefix; overhangs are lit by the spread.
					}
				}
			}
		}

		int tail = 0;

		for (int i = 0; i < VOLUME; i++) {
			// A cell whose neighbours are all 15 cannot raise any of them, so it is not seeded.
			if (sky[i] == 15 && hasDarkNeighbour(sky, i)) {
				field.queue[tail++] = i;
			}
		}

		spread(field, sky, tail);
		tail = 0;

		for (int i = 0; i < VOLUME; i++) {
			int emission = field.states[i].method_26213();

			if (emission > 0) {
				// Set before queuing, because spread reads the level from the array.
				block[i] = (byte) emission;
				field.queue[tail++] = i;
			}
		}

		spread(field, block, tail);
	}

	/** Same result as the general pass, seeding sky light per column from the neighbouring
	 * columns' lowest lit rows and skipping containers without emitters. */
	private static void lightFast(Field field, @Nullable class_2841<class_2680>[] containers, @Nullable int[][] tops, int cy) {
		byte[] sky = field.sky;
		byte[] block = field.block;
		Arrays.fill(sky, (byte) 0);
		Arrays.fill(block, (byte) 0);
		int baseY = (cy - 1) << 4;
		int[] lowest = field.lowest;

		for (int z = 0; z < SIZE; z++) {
			for (int x = 0; x < SIZE; x++) {
				int[] column = tops[(z >> 4) * 3 + (x >> 4)];
				int top = column == null ? -16385 : column[(z & 15) << 4 | x & 15];
				int y;

				// The sky columns of the general pass, remembering where each one ends.
				for (y = SIZE - 1; y >= 0 && baseY + y > top; y--) {
					sky[index(x, y, z)] = 15;
				}

				// The loop stops on the first unlit row. For example, a top at baseY + 20 lights
				// rows 47 to 21, and lowest becomes 21. A column with no lit row gets 48.
				lowest[z * SIZE + x] = y + 1;
			}
		}

		int tail = 0;

		// Seed each column's lit cells from its lowest one up to just below the lowest lit row
		// of any horizontal neighbour; the cells above have only fully lit neighbours.
		for (int z = 0; z < SIZE; z++) {
			for (int x = 0; x < SIZE; x++) {
				int low = lowest[z * SIZE + x];

				if (low == SIZE) {
					continue;
				}

				// A lowest row of 0 has no cell below it, so nothing is seeded on that account.
				int high = low > 0 ? low : -1; // The lowest lit cell has a dark one below it.

				if (x > 0) {
					// Rows below a neighbour's lowest lit row are dark there, so this column's lit
					// cells up to that row border darkness. A neighbour with lowest 48 seeds the
					// whole lit column.
					high = Math.max(high, lowest[z * SIZE + x - 1] - 1);
				}

				if (x < SIZE - 1) {
					high = Math.max(high, lowest[z * SIZE + x + 1] - 1);
				}

				if (z > 0) {
					high = Math.max(high, lowest[(z - 1) * SIZE + x] - 1);
				}

				if (z < SIZE - 1) {
					high = Math.max(high, lowest[(z + 1) * SIZE + x] - 1);
				}

				// Example: low 21 with a neighbour's lowest at 30 seeds rows 21 to 29.
				int end = Math.min(high, SIZE - 1);

				for (int y = low; y <= end; y++) {
					field.queue[tail++] = index(x, y, z);
				}
			}
		}

		// Raised cells are queued again, so the final levels do not depend on the seed order that
		// differs from the general pass.
		spread(field, sky, tail);
		tail = 0;

		for (int c = 0; c < 27; c++) {
			class_2841<class_2680> container = containers[c];

			if (container == null || !container.method_19526(state -> state.method_26213() > 0)) {
				continue; // Cannot hold an emitter.
			}

			int ox = (c % 3) * 16;
			int oz = (c / 3 % 3) * 16;
			int oy = (c / 9) * 16;

			for (int y = 0; y < 16; y++) {
				for (int z = 0; z < 16; z++) {
					int base = index(ox, oy + y, oz + z);

					for (int i = base; i < base + 16; i++) {
						int emission = field.states[i].method_26213();

						if (emission > 0) {
							block[i] = (byte) emission;
							field.queue[tail++] = i;
						}
					}
				}
			}
		}

		spread(field, block, tail);
	}

	private static boolean hasDarkNeighbour(byte[] light, int i) {
		int x = i % SIZE;
		int z = i / SIZE % SIZE;
		int y = i / AREA;
		return y > 0 && light[i - AREA] < 15
			|| x > 0 && light[i - 1] < 15
			|| x < SIZE - 1 && light[i + 1] < 15
			|| z > 0 && light[i - SIZE] < 15
			|| z < SIZE - 1 && light[i + SIZE] < 15
			|| y < SIZE - 1 && light[i + AREA] < 15;
	}

	private static void spread(Field field, byte[] light, int tail) {
		int head = 0;

		while (head < tail) {
			int i = field.queue[head++];
			int level = light[i];

			// From level 1 or 0 every neighbour would get 0 or less, which changes nothing.
			if (level <= 1) {
				continue;
			}

			int x = i % SIZE;
			int z = i / SIZE % SIZE;
			int y = i / AREA;

			for (int d = 0; d < 6; d++) {
				int n;

				switch (d) {
					case 0 -> {
						if (x == 0) {
							continue;
						}

						n = i - 1;
					}
					case 1 -> {
						if (x == SIZE - 1) {
							continue;
						}

						n = i + 1;
					}
					case 2 -> {
						if (z == 0) {
							continue;
						}

						n = i - SIZE;
					}
					case 3 -> {
						if (z == SIZE - 1) {
							continue;
						}

						n = i + SIZE;
					}
					case 4 -> {
						if (y == 0) {
							continue;
						}

						n = i - AREA;
					}
					default -> {
						if (y == SIZE - 1) {
							continue;
						}

						n = i + AREA;
					}
				}

				// Each step costs at least 1, even through fully transparent blocks.
				int next = level - Math.max(1, opacity(field.states[n]));

				// Light only ever rises here, so a cell reached first by a weaker path is
				// corrected later.
				if (next > light[n]) {
					light[n] = (byte) next;

					if (tail == field.queue.length) {
						field.queue = Arrays.copyOf(field.queue, field.queue.length * 2);
					}

					field.queue[tail++] = n;
				}
			}
		}
	}
}
