package io.lordalix.minecraft.cubic.earth;
import io.lordalix.geography.globe.GlobalElevation;
import io.lordalix.geography.globe.WorldCoverSource;
import io.lordalix.minecraft.cubic.gen.SurfaceGenerator;

import it.unimi.dsi.fastutil.HashCommon;
import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.floats.FloatArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayFIFOQueue;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;
import net.minecraft.class_3532;
import net.minecraft.class_3541;

public final class EarthGenerator extends SurfaceGenerator {
	private final GlobalElevation.Tiles ground;

	private final GlobalElevation[] elevation = new GlobalElevation[16];

	/**
	 * The land cover source; may be absent.
	 */
	@Nullable
	private final WorldCoverSource cover;

	private final class_3541 relief;

	/**
	 * Domain-warp noise components.
	 */
	private final class_3541 warpX;
	private final class_3541 warpZ;

	/**
	 * Unit offsets around a point, eight directions; even indices are the
	 * four axis directions.
	 */
	private static final double[] RING_X = {1.0, 0.7071, 0.0, -0.7071, -1.0, -0.7071, 0.0, 0.7071};
	private static final double[] RING_Z = {0.0, 0.7071, 1.0, 0.7071, 0.0, -0.7071, -1.0, -0.7071};

	private record Survey(float[] metres, byte[] kind, double relief) {}

	/**
	 * Samples the wild cover at a domain-warped, per-block jittered point.
	 */
	private int townWild(int x, int z, int voxel) {
		// Two octaves of warp per component.
		double warpE = warpX.method_15433(x / 160.0 - 21.3, z / 160.0 + 6.2) * 48.0
				+ warpX.method_15433(x / 41.0 + 3.7, z / 41.0 - 12.9) * 14.0;
		double warpN = warpZ.method_15433(x / 160.0 - 21.3, z / 160.0 + 6.2) * 48.0
				+ warpZ.method_15433(x / 41.0 + 3.7, z / 41.0 - 12.9) * 14.0;
		// The grain jitter adds up to 4 blocks each way on top of the warp.
		return wild(x + warpE + grain(x, z, 5525335L) * 2,
				z + warpN + grain(x, z, 5525338L) * 2, voxel);
	}

	/**
	 * Per-block jitter in -2..2, salted per use.
	 */
	private int grain(int x, int z, long salt) {
		// floorMod keeps the value in 0..4 even for a negative mix, so the jitter is -2..2.
		return Math.floorMod(mix(x, salt, z), 5) - 2;
	}

	/**
	 * Cover at a block; at single-block voxels the cover of a jittered
	 * neighbour wins unless it is water or no data.
	 */
	private int groundCover(int x, int z, int voxel) {
		int detail = cover(x, z, voxel);
		if (voxel > 1) {
			return detail;
		}
		int decoy = cover(x + grain(x, z, 4674126L), z + grain(x, z, 4674138L), voxel);
		// Codes 80 and 0 never win from the neighbour; the block's own cover is kept.
		return decoy != 80 && decoy != 0 ? decoy : detail;
	}

	/**
	 * Whether at least two of the four axis directions at reach show
	 * built-up cover.
	 */
	private boolean inTown(double x, double z, int voxel) {
		// Reach is at least 40 blocks and grows with voxel size; voxel 64 reaches 128.
		int reach = Math.max(40, voxel * 2);
		int built = 0;
		for (int direction = 0; direction < 8; direction += 2) {
			if (cover(x + RING_X[direction] * reach, z + RING_Z[direction] * reach, voxel) == 50) {
				built++;
			}
		}
		return built >= 2;
	}

	private final ConcurrentHashMap<Long, Boolean> openSea = new ConcurrentHashMap<>();
	private static final int WATER_CELL = 1024;
	private static final int WATER_ZOOM = 12;
	private static final int WATER_OVERVIEW = 2;
	private static final int WATER_SAMPLES = 16;
	private static final int BANK = 4;
	private static final int DIP = 2;
	private static final double MOUNTAINS = 100.0;

	/**
	 * Whether a point below sea level is sea: cover code 0 always is, water
	 * cover (and deeper wet cover) only where it connects to open sea.
	 */
	private boolean offshore(int x, int z, double metres, int voxel) {
		// The negated test also lets NaN metres through as below sea level.
		if (cover != null && !(metres >= 0.0)) {
			int code = cover(x, z, voxel);
			if (code == 0) {
				return true;
			}
			// Code 80 counts at any depth below zero; codes 90, 60 and 95 count only deeper than
			// one metre.
			boolean wet = code == 80 || metres < -1.0 && (code == 90 || code == 60 || code == 95);
			return wet && joinsOpenSea(x, z);
		}
		return false;
	}

	/**
	 * Breadth-first search over 256-block water cells for a cell with cover
	 * code 0; results are cached per cell.
	 */
	private boolean joinsOpenSea(int x, int z) {
		// Cell x sits in the high 32 bits and cell z in the low 32; the mask keeps a negative z
		// from filling the high bits with ones.
		long start = (long) Math.floorDiv(x, 256) << 32 | Math.floorDiv(z, 256) & 0xffffffffL;
		Boolean known = openSea.get(HashCommon.mix(start));
		if (known != null) {
			return known;
		}
		LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
		Long2IntOpenHashMap steps = new Long2IntOpenHashMap();
		LongArrayList crossed = new LongArrayList();
		queue.enqueue(start);
		steps.put(start, 0);
		boolean found = false;
		boolean cut = false;
		while (!queue.isEmpty() && !found) {
			long cell = queue.dequeueLong();
			int cx = (int) (cell >> 32);
			int cz = (int) cell;
			int step = steps.get(cell);
			// Each cell is sampled at its centre with a 256-block voxel.
			int code = cover(cx * 256.0 + 128.0, cz * 256.0 + 128.0, 256);
			if (code != 80 && code != 0) {
				continue;
			}
			crossed.add(cell);
			if (code == 0) {
				found = true;
				break;
			}
			// Cells 512 steps out are not expanded, and the search is marked cut.
			if (step >= 512) {
				cut = true;
				continue;
			}
			for (int k = 0; k < 8 && !found; k += 2) {
				// Only even ring indices are used, where the casts give exact steps of -1, 0 or 1.
				long next = (long) (cx + (int) RING_X[k]) << 32 | cz + (int) RING_Z[k] & 0xffffffffL;
				if (!steps.containsKey(next)) {
					Boolean result = openSea.get(HashCommon.mix(next));
					// A neighbour cached as open sea ends the search; one cached as landlocked is
					// still walked again.
					if (result != null && result) {
						found = true;
					} else {
						steps.put(next, step + 1);
						queue.enqueue(next);
					}
				}
			}
		}
		// The whole cache is dropped once it passes 1048576 entries.
		if (openSea.size() > 1048576) {
			openSea.clear();
		}
		// The start cell is not water, so it alone is cached as landlocked.
		if (crossed.isEmpty()) {
			openSea.put(HashCommon.mix(start), false);
		}
		// A search cut short only caches the cells near its start as landlocked.
		for (int i = 0; i < crossed.size(); i++) {
			long cell = crossed.getLong(i);
			// A search cut at 512 steps may have stopped short of open sea, so only cells within
			// 256 steps of the start are cached as landlocked; a found result is cached for every
			// crossed cell.
			if (found || !cut || steps.get(cell) <= 256) {
				openSea.put(HashCommon.mix(cell), found);
			}
		}
		return found && !crossed.isEmpty();
	}

	/**
	 * The surface Y of a lake at a column, blended from the coarse water
	 * cells around it and the finer reach samples, bounded by the local
	 * ground.
	 */
	private int lakeSurface(GlobalElevation dem, double x, double z, int voxel) {
		double r = Math.max(8, voxel);
		double lowest = dem.metres(x + 0.5, z + 0.5);
		lowest = Math.min(lowest, Math.min(dem.metres(x + 0.5 + r, z + 0.5), dem.metres(x + 0.5 - r, z + 0.5)));
		lowest = Math.min(lowest, Math.min(dem.metres(x + 0.5, z + 0.5 + r), dem.metres(x + 0.5, z + 0.5 - r)));
		int local = class_3532.method_15357(62.5 + lowest);
		double wx = x + (warpX.method_15433(x / 70.0, z / 70.0) + 0.5 * warpX.method_15433(x / 23.0, z / 23.0)) * 14.0;
		double wz = z + (warpZ.method_15433(x / 70.0, z / 70.0) + 0.5 * warpZ.method_15433(x / 23.0, z / 23.0)) * 14.0;
		// Subtracting 0.5 puts cell centres at whole values: wx = 1536 gives fx = 1.0, so cell 1
		// gets full weight.
		double fx = wx / 1024.0 - 0.5;
		double fz = wz / 1024.0 - 0.5;
		int ix = class_3532.method_15357(fx);
		int iz = class_3532.method_15357(fz);
		double tx = fx - ix;
		double tz = fz - iz;
		double sum = 0.0;
		double weight = 0.0;
		double relief = 0.0;
		double top = Double.NEGATIVE_INFINITY;
		GlobalElevation survey = elevation(12, voxel);
		double r2 = Math.max(24, voxel);
		double floor = Math.min(lowest, survey.metres(x + 0.5, z + 0.5));
		floor = Math.min(floor, Math.min(survey.metres(x + 0.5 + r2, z + 0.5), survey.metres(x + 0.5 - r2, z + 0.5)));
		floor = Math.min(floor, Math.min(survey.metres(x + 0.5, z + 0.5 + r2), survey.metres(x + 0.5, z + 0.5 - r2)));
		// Each of the four surrounding cells offers its lowest reach level not far below the floor.
		double[] offered = new double[4];
		boolean[] drownedOffer = new boolean[4];
		for (int c = 0; c < 4; c++) {
			offered[c] = Double.NaN;
			WaterCell cell = waterCell(ix + (c & 1), iz + (c >> 1));
			if (cell.samples != 0) {
				relief = Math.max(relief, cell.relief);
				Reaches reaches = reachLevels(ix + (c & 1), iz + (c >> 1));
				int pick = reaches.levels.length - 1;
				for (int k = 0; k < reaches.levels.length; k++) {
					// Takes the first reach level no more than 8 below the floor, else the last
					// level.
					if (reaches.levels[k] >= floor - 8.0) {
						pick = k;
						break;
					}
				}
				offered[c] = reaches.levels[pick];
				drownedOffer[c] = reaches.drownedLevels[pick];
			}
		}
		// NaN offers compare false, so absent cells never grant room.
		boolean room = false;
		for (double level : offered) {
			room |= level <= floor + 4.0;
		}
		for (double level : offered) {
			// When some cell offers a level within 4 above the floor, higher offers are ignored;
			// otherwise the highest offer wins.
			if (!Double.isNaN(level) && (!room || level <= floor + 4.0)) {
				top = Math.max(top, level);
			}
		}
		for (int c = 0; c < 4; c++) {
			// Only offers from top down to 8 below it are blended.
			if (!Double.isNaN(offered[c]) && !(offered[c] < top - 8.0) && !(offered[c] > top)) {
				int i = c & 1;
				int j = c >> 1;
				WaterCell cell = waterCell(ix + i, iz + j);
				// Bilinear weight scaled by sample count; the 1e-06 keeps a cell on the far edge,
				// where its bilinear factor is zero, from dropping out.
				double w = ((i == 0 ? 1.0 - tx : tx) * (j == 0 ? 1.0 - tz : tz) + 1e-06) * cell.samples;
				sum += offered[c] * w;
				weight += w;
			}
		}
		double level = weight == 0.0 ? Double.NaN : sum / weight;
		boolean drowned = false;
		for (int c = 0; c < 4; c++) {
			drowned |= drownedOffer[c] && offered[c] == top;
		}
		// Finer reach samples on a 64-block grid override the cell blend where present.
		double spacing = 64.0;
		double sx = wx / spacing - 0.5;
		double sz = wz / spacing - 0.5;
		int bx = class_3532.method_15357(sx);
		int bz = class_3532.method_15357(sz);
		int found = 0;
		double nearest = 2.25;
		double near = Double.NaN;
		double[] heights = new double[16];
		double[] distances = new double[16];
		boolean drownedNear = false;
		boolean fallingNear = false;
		double drownedBy = Double.NaN;
		for (int dj = -1; dj <= 2; dj++) {
			for (int di = -1; di <= 2; di++) {
				int si = bx + di;
				int sj = bz + dj;
				// 16 samples at 64 blocks span one 1024-block reach cell; si = -1 maps to reach
				// cell -1, column 15.
				int k = Math.floorMod(sj, 16) * 16 + Math.floorMod(si, 16);
				Reaches reaches = reachLevels(Math.floorDiv(si, 16), Math.floorDiv(sj, 16));
				float height = reaches.samples[k];
				double d2 = (sx - si) * (sx - si) + (sz - sj) * (sz - sj);
				// Bit k lives in word k >> 6 at position k & 63.
				if (!Float.isNaN(height) && (reaches.drowned[k >> 6] >>> (k & 0x3f) & 1L) != 0L) {
					// The lowest drowned sample anywhere in the 4x4 window caps the level later,
					// whatever its distance.
					drownedBy = Double.isNaN(drownedBy) ? height : Math.min(drownedBy, height);
				}
				// Only samples within 1.5 grid steps, 96 blocks, are blended.
				if (!Float.isNaN(height) && !(d2 >= 2.25)) {
					heights[found] = height;
					distances[found++] = d2;
					if (d2 < nearest) {
						nearest = d2;
						near = height;
						drownedNear = (reaches.drowned[k >> 6] >>> (k & 0x3f) & 1L) != 0L;
						fallingNear = (reaches.falling[k >> 6] >>> (k & 0x3f) & 1L) != 0L;
					}
				}
			}
		}
		if (found > 0) {
			sum = 0.0;
			weight = 0.0;
			// The cell blend keeps a small 0.05 weight only when it lies within 8 of the nearest
			// sample.
			if (!Double.isNaN(level) && Math.abs(level - near) <= 8.0) {
				sum = level * 0.05;
				weight = 0.05;
			}
			for (int k = 0; k < found; k++) {
				if (!(Math.abs(heights[k] - near) > 8.0)) {
					// Weight falls to zero at the 1.5-step edge; the nearest sample always passes
					// the 8-metre test, so weight is never zero at the division.
					double w = (2.25 - distances[k]) * (2.25 - distances[k]);
					sum += heights[k] * w;
					weight += w;
				}
			}
			level = sum / weight;
			drowned = drownedNear;
		} else {
			fallingNear = false;
		}
		if (found == 0) {
			drowned = false;
		}
		if (!drowned && !Double.isNaN(drownedBy) && !Double.isNaN(level) && level > drownedBy) {
			level = drownedBy;
			drowned = true;
		}
		if (Double.isNaN(level)) {
			return local;
		}
		int surface = class_3532.method_15357(62.5 + level);
		// Falling water keeps its surface without the ground bounds below.
		if (fallingNear) {
			return surface;
		}
		if (relief > MOUNTAINS && !drowned) {
			surface = Math.max(surface, local - 2);
		}
		// Undrowned water below 62 is lifted toward 62, but not above 2 under the local ground.
		if (!drowned && surface < 62) {
			surface = Math.max(surface, Math.min(62, local - 2));
		}
		// Undrowned water never sits more than 4 above the local ground level.
		return drowned ? surface : Math.min(surface, local + 4);
	}

	/**
	 * The largest relief of the four water cells around a point.
	 */
	private double relief(double x, double z) {
		int ix = class_3532.method_15357(x / 1024.0 - 0.5);
		int iz = class_3532.method_15357(z / 1024.0 - 0.5);
		double relief = 0.0;
		for (int j = 0; j < 2; j++) {
			for (int i = 0; i < 2; i++) {
				relief = Math.max(relief, waterCell(ix + i, iz + j).relief);
			}
		}
		return relief;
	}

	private record WaterCell(double level, int samples, double relief, long[] sea) {}

	private final ConcurrentHashMap<Long, WaterCell> waterCells = new ConcurrentHashMap<>();
	private static final int REACH = 3;
	private static final double DROP = 8.0;

	/**
	 * A water cell: the lower-quartile level of its inland water samples,
	 * their count, the surveyed relief and the sea mask. Fewer than four
	 * samples publish no level.
	 */
	private WaterCell waterCell(int cx, int cz) {
		long key = HashCommon.mix((long) cx << 32 | cz & 0xffffffffL);
		WaterCell known = waterCells.get(key);
		if (known != null) {
			return known;
		}
		Survey survey = survey(cx, cz);
		long[] sea = seaSamples(cx, cz, survey);
		double[] water = new double[survey.metres.length];
		int count = 0;
		for (int k = 0; k < water.length; k++) {
			// Sea samples above half a metre are left out of the inland level.
			boolean raisedSea = (sea[k >> 6] >>> (k & 0x3f) & 1L) != 0L && survey.metres[k] > 0.5;
			if ((survey.kind[k] == 1 || survey.kind[k] == 2) && !raisedSea) {
				water[count++] = survey.metres[k];
			}
		}
		WaterCell cell;
		// A zero sample count marks the cell as having no level; lakeSurface skips such cells.
		if (count < 4) {
			cell = new WaterCell(0.0, 0, survey.relief, sea);
		} else {
			Arrays.sort(water, 0, count);
			// Lower quartile: with 10 samples, index 2, the third lowest.
			cell = new WaterCell(water[count / 4], count, survey.relief, sea);
		}
		if (waterCells.size() > 1048576) {
			waterCells.clear();
		}
		// If another thread stored this cell first, its entry stays and this call returns its own
		// result.
		waterCells.putIfAbsent(key, cell);
		return cell;
	}

	private static final boolean FAST_REACH = !"false".equals(System.getProperty("lordalix.far.fastReach"));

	/**
	 * A fixed-capacity queue that never grows; it resets to the start of its
	 * array whenever it empties.
	 */
	private static final class Flood extends IntArrayFIFOQueue {
		private final int[] items;
		private int head;
		private int tail;

		Flood(int capacity) {
			// The parent's own storage stays empty; every queue operation here uses items.
			super(0);
			items = new int[capacity];
		}

		@Override
		public void enqueue(int x) {
			// Never grows: the capacity must cover every enqueue made since the queue last
			// emptied, or this throws.
			items[tail++] = x;
		}

		@Override
		public int dequeueInt() {
			if (head == tail) {
				throw new NoSuchElementException();
			}
			int x = items[head++];
			// Rewinding once empty lets long runs of enqueue and dequeue pairs reuse the start of
			// the array.
			if (head == tail) {
				tail = 0;
				head = 0;
			}
			return x;
		}

		public int size() {
			return tail - head;
		}

		@Override
		public boolean isEmpty() {
			return head == tail;
		}

		public void clear() {
			tail = 0;
			head = 0;
		}
	}

	private final ConcurrentHashMap<Long, Reaches> reaches = new ConcurrentHashMap<>();
	private static final int REACH_SAMPLES = 3;
	private static final double NEAR = 1.5;
	private static final double WANDER = 14.0;
	private static final int DROWNED_CROSSINGS = 3;
	private static final int SHORE_REACH = 24;
	private static final int SHORE_POINTS = 16;
	private static final int FALL_POOL = 8;
	private static final int FACE = 64;
	private static final double FALL = 20.0;
	private static final int ENCLOSED = 6;
	private static final int DROWNED_SHORE = 12;

	private record Reaches(double[] levels, boolean[] drownedLevels, float[] samples, long[] drowned, long[] falling,
			@Nullable float[] drownedLand) {}

	/**
	 * Finds wide inland water bodies that cross at least three steep level
	 * changes, gives each the median of its shore heights, spreads that level
	 * over adjoining drowned water, and refines the central 16x16 samples from
	 * the nearby shore. Returns null when no such body exists.
	 */
	@Nullable
	private float[] drownedGround(int cx, int cz, int span, float[] water, float[] ground, Runnable dryGround,
			boolean[] seaAt, IntArrayFIFOQueue queue) {
		float[] sunk = null;
		boolean grounded = false;
		int[] owner = null;
		boolean[] seen = new boolean[span * span];
		IntArrayList body = new IntArrayList();
		DoubleArrayList shores = new DoubleArrayList();
		FloatArrayList levels = new FloatArrayList();
		for (int start = 0; start < span * span; start++) {
			if (!seen[start] && !Float.isNaN(water[start]) && !seaAt[start]
					&& wideWater(water, span, start % span, start / span)) {
				seen[start] = true;
				queue.enqueue(start);
				body.clear();
				int crossings = 0;
				while (!queue.isEmpty()) {
					int at = queue.dequeueInt();
					int i = at % span;
					int j = at / span;
					body.add(at);
					// Narrow water joins the body but does not spread it further.
					if (!wideWater(water, span, i, j)) {
						continue;
					}
					for (int d = 0; d < 8; d += 2) {
						int ni = i + (int) RING_X[d];
						int nj = j + (int) RING_Z[d];
						int n = nj * span + ni;
						if (ni >= 0 && nj >= 0 && ni < span && nj < span && !seen[n] && !Float.isNaN(water[n])
								&& !seaAt[n]) {
							// A jump of more than 8 between neighbouring water samples counts as a
							// crossing only into wide water; narrow water past a jump stays unseen
							// for later starts.
							if (Math.abs(water[n] - water[at]) > 8.0) {
								if (!wideWater(water, span, ni, nj)) {
									continue;
								}
								crossings++;
							}
							seen[n] = true;
							queue.enqueue(n);
						}
					}
				}
				if (crossings >= 3) {
					if (!grounded) {
						// Runs at most once, and before the first shore height is read.
						dryGround.run();
						grounded = true;
					}
					shores.clear();
					for (int m = 0; m < body.size(); m++) {
						int at = body.getInt(m);
						int i = at % span;
						int j = at / span;
						for (int d = 0; d < 8; d += 2) {
							int ni = i + (int) RING_X[d];
							int nj = j + (int) RING_Z[d];
							if (ni >= 0 && nj >= 0 && ni < span && nj < span && !Float.isNaN(ground[nj * span + ni])) {
								shores.add(shoreHeight(cx, cz, i, j, ni, nj));
							}
						}
					}
					if (!shores.isEmpty()) {
						double[] around = shores.toDoubleArray();
						Arrays.sort(around);
						if (sunk == null) {
							sunk = new float[span * span];
							Arrays.fill(sunk, Float.NaN);
							owner = new int[span * span];
							Arrays.fill(owner, -1);
						}
						for (int m = 0; m < body.size(); m++) {
							// With an even count of shore heights this takes the upper of the two
							// middle values.
							sunk[body.getInt(m)] = (float) around[around.length / 2];
							// This is the index the body's level gets in levels just below.
							owner[body.getInt(m)] = levels.size();
						}
						levels.add((float) around[around.length / 2]);
					}
				}
			}
		}
		if (sunk == null) {
			return null;
		}
		for (int at = 0; at < span * span; at++) {
			if (owner[at] >= 0) {
				queue.enqueue(at);
			}
		}
		while (!queue.isEmpty()) {
			int at = queue.dequeueInt();
			int i = at % span;
			int j = at / span;
			float level = sunk[at] = levels.getFloat(owner[at]);
			for (int d = 0; d < 8; d += 2) {
				int ni = i + (int) RING_X[d];
				int nj = j + (int) RING_Z[d];
				int n = nj * span + ni;
				// Drowned water spreads only into non-sea water no more than 4 above the body
				// level that also passes drownedShores; owner is claimed before enqueueing, so
				// each sample is queued at most once.
				if (ni >= 0 && nj >= 0 && ni < span && nj < span && !Float.isNaN(water[n]) && !seaAt[n] && owner[n] < 0
						&& !(water[n] > level + 4.0F) && drownedShores(cx, cz, span, ground, ni, nj, level)) {
					owner[n] = owner[at];
					queue.enqueue(n);
				}
			}
		}
		// Only the central 16x16 samples, indices 48 to 63, are refined, so span must be at least
		// 64.
		int first = 48;
		int last = first + 16;
		for (int b = 0; b < levels.size(); b++) {
			shores.clear();
			body.clear();
			for (int at = 0; at < span * span; at++) {
				if (owner[at] == b) {
					int i = at % span;
					int j = at / span;
					for (int d = 0; d < 8; d += 2) {
						int ni = i + (int) RING_X[d];
						int nj = j + (int) RING_Z[d];
						if (ni >= 0 && nj >= 0 && ni < span && nj < span && !Float.isNaN(ground[nj * span + ni])) {
							shores.add(shoreHeight(cx, cz, i, j, ni, nj));
							// Here body holds one entry per shore height, parallel to shores, so
							// index q gives the position of shore q.
							body.add(at);
						}
					}
				}
			}
			if (!shores.isEmpty()) {
				double[] near = shores.toDoubleArray();
				double[] all = near.clone();
				Arrays.sort(all);
				double middle = all[all.length / 2];
				int under;
				for (under = 0; under < all.length && all[under] < middle - 20.0; under++) {}
				// At least 16 shores more than 20 below the median mark a low pool, whose level is
				// the median of those low shores; 40 low shores take sorted index 20.
				double pool = under >= 16 ? all[under / 2] : Double.NaN;
				for (int j = first; j < last; j++) {
					for (int i = first; i < last; i++) {
						int at = j * span + i;
						int count = 0;
						if (owner[at] == b) {
							// Shore heights within 24 samples of this point.
							for (int q = 0; q < body.size(); q++) {
								int pi = body.getInt(q) % span - i;
								int pj = body.getInt(q) / span - j;
								// 576 is 24 squared, so only shores within 24 samples count.
								if (pi * pi + pj * pj <= 576) {
									near[count++] = shores.getDouble(q);
								}
							}
							// Fewer than 16 nearby shores fall back to the body median.
							if (count < 16) {
								sunk[at] = (float) middle;
							} else {
								Arrays.sort(near, 0, count);
								sunk[at] = (float) (near[count / 2] < middle - 20.0 && !Double.isNaN(pool) ? pool
										: class_3532.method_15350(near[count / 2], middle - 4.0, middle + 4.0));
							}
						}
					}
				}
			}
		}
		return sunk;
	}
}
