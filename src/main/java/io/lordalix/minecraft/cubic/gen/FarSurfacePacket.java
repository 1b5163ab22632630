/*
 * Stores a 16x16 surface column as per-cell vertical runs packed into one long array, each word
 * holding a run's exclusive end row in its high 32 bits and its state id in its low 32 bits, with
 * offsets[cell] to offsets[cell + 1] bounding each cell's runs. Packets come from run lists, from
 * dense sections through fromDense, or from bytes through decode, and each of these paths passes
 * the validating private constructor. Reads go through block, which checks a sparse edit overlay
 * keyed by row * 256 + z * 16 + x before binary-searching the runs. withEdits derives a successor
 * that shares the run arrays, and encode and decode convert to a varint byte format bounded by the
 * same limits.
 */
package io.lordalix.minecraft.cubic.gen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.class_1959;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2359;
import net.minecraft.class_2361;
import net.minecraft.class_2680;
import net.minecraft.class_2826;
import net.minecraft.class_2841;
import net.minecraft.class_6880;

/**
 * Immutable compact surface of 256 columns stored as vertical runs of block
 * states, with an optional overlay of exact block edits. Dense sections are
 * created only for meshing or materialization. Biomes are one per 4x4 quart
 * column, and every run end is exclusive.
 */
public final class FarSurfacePacket {

	/**
	 * Written first by encode and compared by decode; any mismatch makes decode reject the bytes
	 * as an unknown format.
	 */
	private static final int MAGIC = 0x45505231, VERSION = 2;
	/**
	 * Limits shared by building, editing and serialization: total runs across all 256 cells,
	 * entries in the edit overlay, and encoded size in bytes.
	 */
	public static final int MAX_RUNS = 8192, MAX_EDITS = 16_384, MAX_BYTES = 1 << 20;

	/**
	 * One vertical segment of a cell; end is the exclusive row, counted from bottom, where the
	 * state stops.
	 */
	public record Run(int end, class_2680 state) {
		public Run {
			Objects.requireNonNull(state);
		}
	}

	/**
	 * A single voxel change; x and z must be 0..15 and row 0..height-1, which index checks when
	 * the edit is applied.
	 */
	public record Edit(int x, int row, int z, class_2680 state) {
		public Edit {
			Objects.requireNonNull(state);
		}
	}

	/**
	 * offsets has 257 entries with offsets[256] equal to the total run count; words holds (end <<
	 * 32) | state id.
	 */
	private record Runs(int[] offsets, long[] words) {}

	private final int level, bottom, height, runCount;
	private final int[] offsets;
	private final long[] runs;
	private final short[] drops;
	private final class_6880<class_1959> initialBiome;
	private final List<class_6880<class_1959>> biomes;
	private final long revision;
	private final Map<Integer, class_2680> edits;
	/**
	 * Dense sections cached by the first materializeForMeshing call; volatile so a list built on
	 * one thread is seen whole by others.
	 */
	private volatile List<class_2826> meshing;

	public FarSurfacePacket(int level, int bottom, int height, short[] drops,
			class_6880<class_1959> initialBiome, List<class_6880<class_1959>> biomes, List<List<Run>> columns) {
		this(level, bottom, height, drops, initialBiome, biomes, pack(columns));
	}

	/**
	 * Flattens run lists in cell order, so cell 0 with 2 runs and cell 1 with 3 gives offsets 0,
	 * 2, 5; run contents are checked later by the constructor.
	 */
	private static Runs pack(List<List<Run>> columns) {
		if (columns.size() != 256) throw new IllegalArgumentException("Invalid column count");
		int total = 0;
		for (var column : columns) {
			// The running total is checked per cell, so a huge input fails before any array is
			// sized from it.
			if (column.isEmpty() || (total += column.size()) > MAX_RUNS)
				throw new IllegalArgumentException("Run budget exceeded");
		}
		var offsets = new int[257];
		var words = new long[total];
		int at = 0;
		for (int cell = 0; cell < 256; cell++) {
			for (var run : columns.get(cell))
				words[at++] = ((long) run.end << 32) | (class_2248.method_9507(run.state) & 0xffff_ffffL);
			offsets[cell + 1] = at;
		}
		return new Runs(offsets, words);
	}

	/**
	 * Entry for callers that already hold packed arrays; words may be longer than offsets[256],
	 * and the extra slots are ignored.
	 */
	static FarSurfacePacket generated(int level, int bottom, int height, short[] drops,
			class_6880<class_1959> initialBiome, List<class_6880<class_1959>> biomes, int[] offsets, long[] words) {
		return new FarSurfacePacket(level, bottom, height, drops, initialBiome, biomes,
				new Runs(offsets, words));
	}

	private FarSurfacePacket(int level, int bottom, int height, short[] drops,
			class_6880<class_1959> initialBiome, List<class_6880<class_1959>> biomes, Runs data) {
		// Accepts level 1..8, height a multiple of 16 from 16 to 1024, exactly 256 drops and
		// exactly 16 biome quarts.
		if (level < 1 || level > 8 || height < 16 || height % 16 != 0 || height > 1024
				|| drops.length != 256 || biomes.size() != 16 || data.offsets.length != 257
				|| data.offsets[0] != 0 || data.offsets[256] > MAX_RUNS || data.offsets[256] > data.words.length)
			throw new IllegalArgumentException("Unsupported surface packet dimensions");
		this.level = level;
		this.bottom = bottom;
		this.height = height;
		// drops is cloned but offsets and words are kept as passed, so a caller must not change
		// them afterwards.
		this.drops = drops.clone();
		this.initialBiome = Objects.requireNonNull(initialBiome);
		this.biomes = List.copyOf(biomes);
		this.offsets = data.offsets;
		this.runs = data.words;
		this.runCount = this.offsets[256];
		// Each cell needs a non-empty slice whose run ends strictly increase and finish exactly at
		// height, with no two neighbouring runs sharing a state; for height 32, ends 10 and 32
		// pass while ends 10 and 30 fail coverage.
		for (int cell = 0; cell < 256; cell++) {
			if (this.offsets[cell] < 0 || this.offsets[cell + 1] <= this.offsets[cell]
					|| this.offsets[cell + 1] > runCount)
				throw new IllegalArgumentException("Invalid run offsets");
			int previous = 0, last = -1;
			for (int i = this.offsets[cell]; i < this.offsets[cell + 1]; i++) {
				int end = (int) (this.runs[i] >>> 32), state = (int) this.runs[i];
				if (end <= previous || end > height || state == last || state < 0
						|| class_2248.field_10651.method_10200(state) == null)
					throw new IllegalArgumentException("Invalid or redundant vertical runs");
				previous = end;
				last = state;
			}
			if (previous != height)
				throw new IllegalArgumentException("Incomplete vertical run coverage");
		}
		this.revision = 0L;
		this.edits = Map.of();
	}

	/**
	 * Successor for withEdits: shares every array and list of base without rechecking them,
	 * replacing only the revision and the overlay.
	 */
	private FarSurfacePacket(FarSurfacePacket base, long revision,
			Map<Integer, class_2680> edits) {
		this.level = base.level;
		this.bottom = base.bottom;
		this.height = base.height;
		this.runCount = base.runCount;
		this.offsets = base.offsets;
		this.runs = base.runs;
		this.drops = base.drops;
		this.initialBiome = base.initialBiome;
		this.biomes = base.biomes;
		this.revision = revision;
		this.edits = Map.copyOf(edits);
	}

	public int level() { return level; }
	public int bottom() { return bottom; }
	public int height() { return height; }
	public int runCount() { return runCount; }
	public int editCount() { return edits.size(); }
	public long revision() { return revision; }
	public short drop(int cell) { return drops[cell]; }
	/**
	 * x and z are block offsets 0..15 mapped to their 4x4 quart, so (9, 13) reads quart 3 * 4 + 2
	 * = 14.
	 */
	public class_6880<class_1959> biome(int x, int z) { return biomes.get((z >> 2) * 4 + (x >> 2)); }

	/**
	 * Returns null rather than throwing when level is outside 3..8, sections is empty or longer
	 * than 64, drops is the wrong size, method_38292 is true for every non-null section, quart
	 * biomes vary with y, or runs would exceed MAX_RUNS; null sections count as air.
	 */
	public static @Nullable FarSurfacePacket fromDense(int level, int bottom,
			class_2826[] sections, char[] drops) {
		if (level < 3 || level > 8 || sections.length == 0 || sections.length > 64
				|| drops.length != 16 * 16) return null;
		class_2826 first = null;
		boolean any = false;
		for (var section : sections) {
			if (section == null) continue;
			if (first == null) first = section;
			if (!section.method_38292()) any = true;
		}
		if (first == null || !any) return null;
		var quarts = new ArrayList<class_6880<class_1959>>(16);
		for (int z = 0; z < 4; z++) for (int x = 0; x < 4; x++)
			quarts.add(first.method_38294().method_12321(x, 0, z));
		// Only sections whose biomes are constant along each quart column can be packed.
		for (var section : sections) {
			if (section == null) continue;
			for (int z = 0; z < 4; z++) for (int x = 0; x < 4; x++) for (int y = 0; y < 4; y++)
				if (section.method_38294().method_12321(x, y, z) != quarts.get(z * 4 + x)) return null;
		}
		int height = sections.length * 16, total = 0;
		var offsets = new int[257];
		var words = new long[Math.min(MAX_RUNS, 1024)];
		var air = class_2246.field_10124.method_9564();
		for (int cell = 0; cell < 16 * 16; cell++) {
			class_2680 previous = null;
			// The loop goes one row past height with a null state so each cell's last run is
			// flushed ending at height; stone in rows 0..4 and air above in a single section
			// yields runs (5, stone) and (16, air).
			for (int row = 0; row <= height; row++) {
				var section = row == height ? null : sections[row >> 4];
				var state = row == height ? null : section == null ? air :
						section.method_12254(cell & 15, row & 15, cell >> 4);
				if (row != 0 && state != previous) {
					if (total == MAX_RUNS) return null;
					// The buffer starts at 1024 words and doubles, capped at MAX_RUNS, which the
					// check above never lets total pass.
					if (total == words.length) words = Arrays.copyOf(words, Math.min(MAX_RUNS, words.length * 2));
					words[total++] = ((long) row << 32) | (class_2248.method_9507(previous) & 0xffff_ffffL);
				}
				previous = state;
			}
			offsets[cell + 1] = total;
		}
		var lowered = new short[256];
		// Each drop is narrowed from char to short, keeping its low 16 bits.
		for (int i = 0; i < lowered.length; i++) lowered[i] = (short) drops[i];
		// initialBiome comes from quart (2, 2, 2) of the first non-null section.
		return generated(level, bottom, height, lowered, first.method_38294().method_12321(2, 2, 2),
				quarts, offsets, words);
	}

	public int firstRun(int cell) { return offsets[cell]; }
	public int afterLastRun(int cell) { return offsets[cell + 1]; }
	public int runEnd(int run) { return (int) (runs[run] >>> 32); }
	public class_2680 runState(int run) {
		return class_2248.field_10651
				.method_10200((int) runs[run]);
	}

	/** Highest row accepted by the supplied predicate, or -1. */
	public int top(int cell, Predicate<class_2680> included) {
		// Returns a row relative to bottom; with an overlay every row is tested through block from
		// the top because an edit can change any row, otherwise each run is tested from the
		// highest and its last row, end - 1, is returned.
		Objects.checkIndex(cell, 256);
		if (!edits.isEmpty()) {
			for (int row = height - 1; row >= 0; row--)
				if (included.test(block(cell & 15, row, cell >> 4))) return row;
			return -1;
		}
		for (int i = offsets[cell + 1] - 1; i >= offsets[cell]; i--)
			if (included.test(runState(i))) return runEnd(i) - 1;
		return -1;
	}

	public List<class_2826> materializeForMeshing() {
		var made = meshing;
		// Two threads may both build the list; both results hold the same content, so whichever
		// write lands last is kept.
		if (made == null) meshing = made = Collections.unmodifiableList(fillForMeshing());
		return made;
	}

	private List<class_2826> fillForMeshing() {
		// Puts initialBiome in first, then adds each quart biome for which method_10206 gives a
		// negative id, so every biome materialize writes is in the map.
		var ids = new class_2361<class_6880<class_1959>>(32);
		ids.method_10205(initialBiome);
		for (var biome : biomes) if (ids.method_10206(biome) < 0) ids.method_10205(biome);
		return materialize(ids);
	}

	/**
	 * Key layout used by the overlay and by the encoded edits; decode reverses it with key & 255
	 * for the cell and key >> 8 for the row, so (3, 2, 5) maps to 512 + 80 + 3 = 595.
	 */
	private int index(int x, int row, int z) {
		if (x < 0 || x > 15 || z < 0 || z > 15 || row < 0 || row >= height)
			throw new IndexOutOfBoundsException("Voxel outside surface packet");
		return row * 256 + z * 16 + x;
	}

	/**
	 * Binary search for the first run whose end exceeds row; as ends are exclusive and the last
	 * equals height, every valid row finds a run, so ends 5 and 16 with row 5 select the second
	 * run.
	 */
	private class_2680 base(int cell, int row) {
		int low = offsets[cell], high = offsets[cell + 1];
		while (low < high) {
			int mid = (low + high) >>> 1;
			if ((runs[mid] >>> 32) <= row) low = mid + 1;
			else high = mid;
		}
		return class_2248.field_10651.method_10200((int) runs[low]);
	}

	public class_2680 block(int x, int row, int z) {
		int key = index(x, row, z);
		var edit = edits.get(key);
		return edit == null ? base(z * 16 + x, row) : edit;
	}

	/**
	 * Creates a successor containing only net differences from the base runs.
	 * The expected revision must match and the next revision must be greater.
	 */
	public FarSurfacePacket withEdits(long expectedRevision, long nextRevision, List<Edit> changes) {
		if (expectedRevision != revision || nextRevision <= revision)
			throw new IllegalArgumentException("Stale or non-increasing surface edit revision");
		var changed = new HashMap<>(edits);
		for (var e : changes) {
			int key = index(e.x, e.row, e.z);
			if (e.state == base(e.z * 16 + e.x, e.row)) changed.remove(key);
			else changed.put(key, e.state);
			if (changed.size() > MAX_EDITS)
				throw new IllegalArgumentException("Use dense fallback for a large edit overlay");
		}
		return new FarSurfacePacket(this, nextRevision, changed);
	}

	/**
	 * Builds height / 16 sections, each with the 16 quart biomes repeated over all 4 quart rows
	 * and every non-air voxel copied through block so edits apply; sections for which method_38292
	 * is true become null entries, keeping the list length at height / 16.
	 */
	public List<class_2826> materialize(class_2359<class_6880<class_1959>> biomeIds) {
		var result = new ArrayList<class_2826>(height / 16);
		var air = class_2246.field_10124.method_9564();
		for (int si = 0; si < height / 16; si++) {
			var palette = new class_2841<class_6880<class_1959>>(biomeIds,
					initialBiome, class_2841.class_6563.field_34570);
			for (int z = 0; z < 4; z++) for (int x = 0; x < 4; x++) for (int y = 0; y < 4; y++)
				palette.method_35321(x, y, z, biomes.get(z * 4 + x));
			var section = new class_2826(new class_2841<>(
					class_2248.field_10651, air, class_2841.class_6563.field_34569),
					palette);
			for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
				var state = block(x, si * 16 + y, z);
				if (state != air) section.method_12256(x, y, z, state, false);
			}
			section.method_12253();
			result.add(section.method_38292() ? null : section);
		}
		return result;
	}

	/**
	 * Layout: magic int, version, level and bottom, height short, 256 drop shorts, varint initial
	 * and 16 quart biome ids, then per cell a run count and end/state pairs, then the revision
	 * long and edit count, with edits sorted by key through TreeMap so equal packets encode to
	 * equal bytes.
	 */
	public byte[] encode(class_2359<class_6880<class_1959>> biomeIds) throws IOException {
		var bytes = new ByteArrayOutputStream();
		try (var out = new DataOutputStream(bytes)) {
			out.writeInt(MAGIC);
			out.writeByte(VERSION);
			out.writeByte(level);
			out.writeInt(bottom);
			out.writeShort(height);
			for (short drop : drops) out.writeShort(drop);
			writeVarInt(out, id(biomeIds, initialBiome));
			for (var b : biomes) writeVarInt(out, id(biomeIds, b));
			for (int cell = 0; cell < 256; cell++) {
				writeVarInt(out, offsets[cell + 1] - offsets[cell]);
				for (int i = offsets[cell]; i < offsets[cell + 1]; i++) {
					writeVarInt(out, (int) (runs[i] >>> 32));
					writeVarInt(out, (int) runs[i]);
				}
			}
			out.writeLong(revision);
			writeVarInt(out, edits.size());
			for (var e : new TreeMap<>(edits).entrySet()) {
				writeVarInt(out, e.getKey());
				writeVarInt(out, class_2248.method_9507(e.getValue()));
			}
		}
		// The size is only known after writing, so an oversized packet is fully serialized and
		// then rejected.
		if (bytes.size() > MAX_BYTES) throw new IOException("Surface packet byte budget exceeded");
		return bytes.toByteArray();
	}

	private static void writeVarInt(DataOutput out, int value) throws IOException {
		// Negative values are rejected, which also covers a state or biome id that would not fit
		// as an unsigned varint.
		if (value < 0) throw new IOException("Negative surface packet integer");
		// Seven bits per byte, lowest first, with the high bit marking continuation; 300 is
		// written as 0xAC then 0x02.
		for (; (value & ~0x7f) != 0; value >>>= 7) out.writeByte((value & 0x7f) | 0x80);
		out.writeByte(value);
	}

	private static int readVarInt(DataInput in) throws IOException {
		int value = 0;
		for (int shift = 0; shift <= 28; shift += 7) {
			int next = in.readUnsignedByte();
			// A fifth byte may add only its low 3 bits, so the result fits 31 bits and never turns
			// negative.
			if (shift == 28 && (next & 0xf8) != 0) throw new IOException("Surface packet integer overflow");
			value |= (next & 0x7f) << shift;
			if ((next & 0x80) == 0) return value;
		}
		throw new IOException("Unterminated surface packet integer");
	}

	private static int id(class_2359<class_6880<class_1959>> ids,
			class_6880<class_1959> biome) throws IOException {
		int id = ids.method_10206(biome);
		if (id < 0) throw new IOException("Unknown biome");
		return id;
	}

	private static class_2680 state(int id) throws IOException {
		var state = id < 0 ? null : class_2248.field_10651.method_10200(id);
		if (state == null) throw new IOException("Unknown block state");
		return state;
	}

	private static class_6880<class_1959> biome(class_2359<class_6880<class_1959>> ids, int id)
			throws IOException {
		var biome = id < 0 ? null : ids.method_10200(id);
		if (biome == null) throw new IOException("Unknown biome");
		return biome;
	}

	/**
	 * Reverses encode and rebuilds the base through the public constructor so every run check
	 * applies again; IllegalArgumentException from that validation is rethrown as IOException.
	 */
	public static FarSurfacePacket decode(byte[] bytes,
			class_2359<class_6880<class_1959>> ids) throws IOException {
		if (bytes.length > MAX_BYTES) throw new IOException("Surface packet byte budget exceeded");
		try (var in = new DataInputStream(new ByteArrayInputStream(bytes))) {
			if (in.readInt() != MAGIC || in.readUnsignedByte() != VERSION)
				throw new IOException("Unknown surface packet format");
			int level = in.readUnsignedByte(), bottom = in.readInt(), height = in.readUnsignedShort();
			if (height < 16 || height % 16 != 0 || height > 1024) throw new IOException("Invalid height");
			var drops = new short[256];
			for (int i = 0; i < 256; i++) drops[i] = in.readShort();
			var initial = biome(ids, readVarInt(in));
			var biomes = new ArrayList<class_6880<class_1959>>(16);
			for (int i = 0; i < 16; i++) biomes.add(biome(ids, readVarInt(in)));
			var columns = new ArrayList<List<Run>>(256);
			int total = 0;
			for (int cell = 0; cell < 256; cell++) {
				int count = readVarInt(in);
				// A cell cannot hold more runs than rows because each run must cover at least one
				// row.
				if (count < 1 || count > height || (total += count) > MAX_RUNS)
					throw new IOException("Invalid run count");
				var runs = new ArrayList<Run>(count);
				for (int i = 0; i < count; i++) runs.add(new Run(readVarInt(in), state(readVarInt(in))));
				columns.add(runs);
			}
			var base = new FarSurfacePacket(level, bottom, height, drops, initial, biomes, columns);
			long revision = in.readLong();
			int count = readVarInt(in);
			// Revision 0 with edits is rejected because encode writes edits only for packets
			// created by withEdits, whose revision exceeds their base's.
			if (revision < 0 || count < 0 || count > MAX_EDITS || (revision == 0 && count != 0))
				throw new IOException("Invalid edit overlay");
			var edits = new HashMap<Integer, class_2680>();
			for (int i = 0; i < count; i++) {
				int key = readVarInt(in);
				var state = state(readVarInt(in));
				if (key < 0 || key >= height * 256 || edits.putIfAbsent(key, state) != null)
					throw new IOException("Invalid edit index");
				// Edits must be net differences from the base runs.
				if (state == base.base(key & 255, key >> 8))
					throw new IOException("Redundant edit");
			}
			// Any byte left after the last edit makes the whole packet invalid.
			if (in.read() != -1) throw new IOException("Trailing surface packet data");
			// A nonzero revision with no edits still yields a successor, so the revision survives
			// an encode and decode round trip.
			return revision == 0 ? base : new FarSurfacePacket(base, revision, edits);
		} catch (IllegalArgumentException failure) {
			throw new IOException("Invalid surface packet", failure);
		}
	}
}
