/*
 * Builds column keys with Far.key and Far.around and feeds them straight to FarRenderer's static
 * helpers, so every check runs without a window. The ask tests pass one Long2IntOpenHashMap of ask
 * times and one FarOrder through successive calls, and the order is reused from a previous call
 * only when the last argument is true. Hole counts live in a map of packed cube keys that hole
 * raises and lowers. The projection tests compare Matrix4f transforms of a plain perspective with
 * those of reach.
 */
package io.lordalix.minecraft.cubic.client;

import io.lordalix.minecraft.cubic.CubeKey;
import io.lordalix.minecraft.cubic.far.Far;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Arrays;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The far renderer's rules that need no GL: what it asks for and in which order, its holes, how
 * far it has settled, the drops it hands the mesher, its sea answer and its face masks.
 */
class FarRendererTest {

	/**
	 * Inner and outer bounds passed to Far.around in the ask and around tests, where the settling
	 * tests use Far.hole() and Far.outer() instead.
	 */
	static final int HOLE = 11, OUTER = 23;

	@Test
	void dropsAreUnsignedSixteenths() {
		// Covers both halves of a short: 0x7FFF is the largest positive value, (short) 0x8000 the
		// most negative and -1 has all sixteen bits set, each expected back as its unsigned value.
		short[] sent = {0, 1, 256, 0x7FFF, (short) 0x8000, -1};
		char[] drops = FarRenderer.drops(sent);
		assertEquals(sent.length, drops.length);
		assertEquals(0, drops[0]);
		assertEquals(1, drops[1]);
		assertEquals(256, drops[2]);
		assertEquals(0x7FFF, drops[3]);
		// The server's shorts are unsigned: the high bit is part of the drop, not a sign.
		assertEquals(0x8000, drops[4]);
		assertEquals(0xFFFF, drops[5]);
	}

	@Test
	void nearerColumnsFirstWithinALevel() {
		// Same level and row, only x differs, and the last two arguments are 0, so the order comes
		// from distance alone.
		long near = Far.key(3, 0, 0), far = Far.key(3, 10, 0);
		assertTrue(FarRenderer.priority(near, 64, 64, 0, 0) < FarRenderer.priority(far, 64, 64, 0, 0));
	}

	@Test
	void coarseColumnUnderTheCameraBeforeFarFineOnes() {
		// MAX_LEVEL at the camera's column against MIN_LEVEL twenty columns off: a finer level
		// does not simply outrank a nearer coarse one.
		long coarse = Far.key(Far.MAX_LEVEL, 0, 0), fine = Far.key(Far.MIN_LEVEL, 20, 0);
		assertTrue(FarRenderer.priority(coarse, 100, 100, 0, 0) < FarRenderer.priority(fine, 100, 100, 0, 0));
	}

	@Test
	void aheadBeforeBehindAtTheSameDistance() {
		long ahead = Far.key(2, 10, 0), behind = Far.key(2, -11, 0);
		// Both centres lie 10.5 columns from x = 0; the camera moves toward +x.
		assertTrue(FarRenderer.priority(ahead, 0, 64, 1, 0) < FarRenderer.priority(behind, 0, 64, 1, 0));
		// With the last two arguments 0 the two must tie, so the ordering checked above comes from
		// those arguments alone.
		assertEquals(FarRenderer.priority(ahead, 0, 64, 0, 0), FarRenderer.priority(behind, 0, 64, 0, 0), 1e-9);
	}

	@Test
	void asksSkipHeldAndRecentlyAskedInPriorityOrder() {
		// The five level-4 keys are listed out of order; the answer must come back in priority
		// order, not input order.
		long[] wanted = {Far.key(4, 5, 0), Far.key(4, 0, 0), Far.key(4, 2, 0), Far.key(4, 1, 0), Far.key(4, 3, 0)};
		long held = Far.key(4, 1, 0), asked = Far.key(4, 2, 0);
		Long2IntOpenHashMap askedAt = new Long2IntOpenHashMap();
		askedAt.put(asked, 100);
		// held is reported present by the predicate and asked was asked at 100, too recently at
		// 150, so both drop out; a room of 10 leaves space for all three others.
		long[] out = FarRenderer.asks(wanted, key -> key == held, askedAt, 150, 10, 8, 8, 0, 0, new FarOrder(), 1, false);
		assertArrayEquals(new long[] {Far.key(4, 0, 0), Far.key(4, 3, 0), Far.key(4, 5, 0)}, out);
	}

	@Test
	void askedAgainAfterTheRetryTime() {
		long[] wanted = {Far.key(4, 0, 0)};
		Long2IntOpenHashMap askedAt = new Long2IntOpenHashMap();
		askedAt.put(wanted[0], 0);
		// Asked at time 0: at RETRY - 1 it is skipped, at exactly RETRY it is asked again, so the
		// retry bound counts as reached when equal.
		assertEquals(0, FarRenderer.asks(wanted, key -> false, askedAt, FarRenderer.RETRY - 1, 10, 8, 8, 0, 0,
				new FarOrder(), 1, false).length);
		assertEquals(1, FarRenderer.asks(wanted, key -> false, askedAt, FarRenderer.RETRY, 10, 8, 8, 0, 0,
				new FarOrder(), 1, false).length);
	}

	@Test
	void asksKeepToTheRoomLeftAndTakeTheFirst() {
		LongArrayList keys = new LongArrayList();
		Far.around(0, 0, Far.MIN_LEVEL, HOLE, OUTER, keys::add);
		long[] wanted = keys.toLongArray();
		// A room of Integer.MAX_VALUE returns every wanted column; a room of 100 must match the
		// first 100 of that full answer, so the cut comes after sorting.
		long[] all = FarRenderer.asks(wanted, key -> false, new Long2IntOpenHashMap(), 0, Integer.MAX_VALUE, 0, 0, 0, 0,
				new FarOrder(), 1, false);
		assertEquals(wanted.length, all.length);
		long[] some = FarRenderer.asks(wanted, key -> false, new Long2IntOpenHashMap(), 0, 100, 0, 0, 0, 0,
				new FarOrder(), 1, false);
		assertArrayEquals(Arrays.copyOf(all, 100), some);
		// Priorities never fall along the answer; equal ones may come in either order, hence <=.
		for (int i = 1; i < all.length; i++) {
			assertTrue(FarRenderer.priority(all[i - 1], 0, 0, 0, 0) <= FarRenderer.priority(all[i], 0, 0, 0, 0));
		}
	}

	@Test
	void reusedOrderIsTheOrderASortGives() {
		LongArrayList keys = new LongArrayList();
		Far.around(0, 0, 3, HOLE, OUTER, keys::add);
		long[] wanted = keys.toLongArray();
		FarOrder order = new FarOrder();
		Long2IntOpenHashMap asked = new Long2IntOpenHashMap();
		// The first call with reuse on fills order; the second, with the camera elsewhere, starts
		// from it and must equal what a fresh FarOrder gives with reuse off.
		FarRenderer.asks(wanted, key -> false, asked, 0, Integer.MAX_VALUE, 0, 0, 0, 0, order, 7, true);
		// The camera moved a little within the same wanted walk: the old order is the start.
		long[] reused = FarRenderer.asks(wanted, key -> false, asked, 0, Integer.MAX_VALUE, 300, -200, 0, 0, order, 7, true);
		long[] sorted = FarRenderer.asks(wanted, key -> false, asked, 0, Integer.MAX_VALUE, 300, -200, 0, 0,
				new FarOrder(), 7, false);
		assertArrayEquals(sorted, reused);
	}

	@Test
	void aheadPointAddsItsColumnsOnce() {
		// A null ahead point must give exactly Far.around's own walk, in the same order.
		long[] here = FarRenderer.around(0, 0, null, Far.MIN_LEVEL, HOLE, OUTER);
		LongArrayList expected = new LongArrayList();
		Far.around(0, 0, Far.MIN_LEVEL, HOLE, OUTER, expected::add);
		assertArrayEquals(expected.toLongArray(), here);

		// {6000, 0} adds a walk around that point; the set size equals the array length, so no key
		// is listed twice.
		long[] both = FarRenderer.around(0, 0, new int[] {6000, 0}, Far.MIN_LEVEL, HOLE, OUTER);
		LongOpenHashSet seen = new LongOpenHashSet(both);
		assertEquals(both.length, seen.size());
		for (long key : here) assertTrue(seen.contains(key));
		Far.around(6000, 0, Far.MIN_LEVEL, HOLE, OUTER, key -> assertTrue(seen.contains(key)));
		assertTrue(both.length > here.length);
		// The columns around the camera come first, as they were.
		assertArrayEquals(here, Arrays.copyOf(both, here.length));
	}

	@Test
	void unsettledCountsTheColumnsStandingForTheirPlace() {
		int[] standing = {0};
		// Counts by hand the walk's columns that Far.refined rejects at the camera; it must be
		// above zero or the equalities below prove nothing.
		Far.around(0, 0, Far.MIN_LEVEL, Far.hole(), Far.outer(), key -> {
			if (!Far.refined(Far.level(key), Far.x(key), Far.z(key), 0, 0, Far.MIN_LEVEL)) standing[0]++;
		});
		assertTrue(standing[0] > 0);
		// Nothing held leaves every such column unsettled, everything held leaves none.
		assertEquals(standing[0], FarRenderer.unsettled(0, 0, Far.MIN_LEVEL, Far.hole(), Far.outer(), key -> false));
		assertEquals(0, FarRenderer.unsettled(0, 0, Far.MIN_LEVEL, Far.hole(), Far.outer(), key -> true));
		// Refined columns do not hold settling up, however many are missing.
		assertEquals(0, FarRenderer.unsettled(0, 0, Far.MIN_LEVEL, Far.hole(), Far.outer(),
				key -> !Far.refined(Far.level(key), Far.x(key), Far.z(key), 0, 0, Far.MIN_LEVEL)));
	}

	@Test
	void settlingLooksOnlyFromTheFinestLevelUp() {
		// Starting at level 4 skips the finer levels, so fewer columns count, and holding level 4
		// and above settles it fully.
		int fine = FarRenderer.unsettled(0, 0, Far.MIN_LEVEL, Far.hole(), Far.outer(), key -> false);
		int coarse = FarRenderer.unsettled(0, 0, 4, Far.hole(), Far.outer(), key -> false);
		assertTrue(coarse < fine);
		assertEquals(0, FarRenderer.unsettled(0, 0, 4, Far.hole(), Far.outer(), key -> Far.level(key) >= 4));
	}

	@Test
	void aHoleStaysWhileAnyMeshLeavesTheCubeOut() {
		Long2IntOpenHashMap holes = new Long2IntOpenHashMap();
		// Each call adds the delta to every cube in the set: (1, 2, 3) reaches 2 and (-4, 0, 9) 1;
		// removing both leaves 1 and 0, and a count reaching 0 is removed from the map rather than
		// kept; a null set changes nothing.
		LongOpenHashSet cubes = new LongOpenHashSet(new long[] {CubeKey.pack(1, 2, 3), CubeKey.pack(-4, 0, 9)});
		FarRenderer.hole(holes, cubes, 1);
		FarRenderer.hole(holes, new LongOpenHashSet(new long[] {CubeKey.pack(1, 2, 3)}), 1);
		assertEquals(2, holes.get(CubeKey.pack(1, 2, 3)));
		FarRenderer.hole(holes, cubes, -1);
		assertEquals(1, holes.get(CubeKey.pack(1, 2, 3)));
		assertFalse(holes.containsKey(CubeKey.pack(-4, 0, 9)));
		FarRenderer.hole(holes, new LongOpenHashSet(new long[] {CubeKey.pack(1, 2, 3)}), -1);
		assertTrue(holes.isEmpty());
		FarRenderer.hole(holes, null, 1);
		assertTrue(holes.isEmpty());
	}

	@Test
	void aCubeTouchesTheColumnsOverItFromTheFinestLevel() {
		LongOpenHashSet over = new LongOpenHashSet();
		// Cube (5, 0, 5) is checked against block 80 on x and z; every level from 2 to MAX_LEVEL
		// must hold that column and no level finer than 2 appears.
		FarRenderer.columnsOver(CubeKey.pack(5, 0, 5), 2, over::add);
		for (int level = 2; level <= Far.MAX_LEVEL; level++) {
			assertTrue(over.contains(Far.key(level, Far.column(80, level), Far.column(80, level))));
		}
		assertFalse(over.longStream().anyMatch(key -> Far.level(key) < 2));
		// A cube at a column's edge touches the neighbour within a voxel of it too.
		LongOpenHashSet edge = new LongOpenHashSet();
		// Cube (0, 0, 0) at level 1 sits on the edge toward -x and -z, so those neighbours count
		// too, but not column +1 on x.
		FarRenderer.columnsOver(CubeKey.pack(0, 0, 0), Far.MIN_LEVEL, edge::add);
		assertTrue(edge.contains(Far.key(1, -1, 0)));
		assertTrue(edge.contains(Far.key(1, 0, -1)));
		assertTrue(edge.contains(Far.key(1, 0, 0)));
		assertFalse(edge.contains(Far.key(1, 1, 0)));
		// Negative cubes floor to the column below.
		LongOpenHashSet west = new LongOpenHashSet();
		// Cube -3 lies at negative coordinates, so flooring rather than truncation toward zero
		// puts it in column -1.
		FarRenderer.columnsOver(CubeKey.pack(-3, 0, 0), 3, west::add);
		assertTrue(west.contains(Far.key(3, -1, 0)));
	}

	@Test
	void theSeaIsWaterAtSeaLevel() {
		// 63 and 62.9 are water by sea level 62 with voxel 2; dry ground or a height of 400 is not
		// the sea, and 70 only counts once the voxel is 16.
		assertEquals(1, FarRenderer.sea(true, 63, 2, 62));
		assertEquals(1, FarRenderer.sea(true, 62.9, 2, 62));
		assertEquals(0, FarRenderer.sea(false, 63, 2, 62));
		// A lake high in the hills is not the sea.
		assertEquals(0, FarRenderer.sea(true, 400, 2, 62));
		// Coarser voxels round the surface further.
		assertEquals(0, FarRenderer.sea(true, 70, 2, 62));
		assertEquals(1, FarRenderer.sea(true, 70, 16, 62));
	}

	@Test
	void masksShowTheFacesTowardTheCamera() {
		// A box from (0, 0, 0) to (16, 64, 16) seen from above and to the west, off its corner.
		int mask = FarRenderer.mask(0, 0, 0, 16, 64, 16, -100, 200, 8, 0, 0, 0);
		assertEquals(1 << 1, mask & 0b11);
		assertEquals(1 << 4, mask & 0b110000);
		assertEquals(0b1100, mask & 0b1100);
		assertEquals(0, mask >> FarMesher.FIRST_WALL);
		// Walls only toward an open side, and only seen from that side.
		int walls = FarRenderer.mask(0, 0, 0, 16, 64, 16, -100, 200, 8, 0, 0, 0b1111) >> FarMesher.FIRST_WALL;
		assertEquals(0b0100, walls);
		// From below, only down faces of the two.
		assertEquals(1, FarRenderer.mask(0, 0, 0, 16, 64, 16, 8, -50, 8, 0, 0, 0) & 0b11);
	}

	@Test
	void aMarginKeepsTheFacesSeenFromNearby() {
		for (double dx = -8; dx <= 8; dx += 0.5) {
			for (double dy = -8; dy <= 8; dy += 0.5) {
				// The snapped mask is taken at the corner (16, 64) with MARGIN times sqrt(3) as
				// its tenth argument; every exact mask from points up to 8 away on x and y must be
				// contained in it.
				int snapped = FarRenderer.mask(0, 0, 0, 16, 64, 16, 16, 64, 8, FarRenderer.MARGIN * Math.sqrt(3), 0, 0b1111);
				int exact = FarRenderer.mask(0, 0, 0, 16, 64, 16, 16 + dx, 64 + dy, 8, 0, 0, 0b1111);
				assertEquals(exact, snapped & exact);
			}
		}
	}

	@Test
	void finerLevelsDropOutWithHeight() {
		// One level drops out at 512 and another at 1024, and even a height of 1e9 stops two
		// levels short of MAX_LEVEL.
		assertEquals(Far.MIN_LEVEL, FarRenderer.finest(0));
		assertEquals(Far.MIN_LEVEL, FarRenderer.finest(511));
		assertEquals(Far.MIN_LEVEL + 1, FarRenderer.finest(512));
		assertEquals(Far.MIN_LEVEL + 2, FarRenderer.finest(1024));
		assertEquals(Far.MAX_LEVEL - 2, FarRenderer.finest(1e9));
	}

	@Test
	void reachKeepsTheNearPlaneAndPushesTheFarPlane() {
		// Stands for the game's matrix: 70 degrees, 16:9, near 0.05, far 768; reach must send z =
		// -0.05 to depth -1 and z = -depthFar to +1 after division by w.
		Matrix4f game = new Matrix4f().perspective((float) Math.toRadians(70), 16 / 9f, 0.05f, 768f);
		Matrix4f reach = FarRenderer.reach(game);
		Vector4f near = reach.transform(new Vector4f(0, 0, -0.05f, 1));
		Vector4f far = reach.transform(new Vector4f(0, 0, -FarRenderer.depthFar(), 1));
		assertEquals(-1, near.z / near.w, 1e-3);
		assertEquals(1, far.z / far.w, 1e-3);
		// x and y land where the game's own projection puts them.
		Vector4f point = new Vector4f(30, -20, -500, 1);
		Vector4f a = game.transform(new Vector4f(point)), b = reach.transform(new Vector4f(point));
		assertEquals(a.x / a.w, b.x / b.w, 1e-5);
		assertEquals(a.y / a.w, b.y / b.w, 1e-5);
	}

	@Test
	void theFogEndsShortOfTheEdgeAndTheDepthReachesPastIt() {
		// With edge at 0.475 of depthFar, the coarsest square's corner at edge times sqrt(2) is
		// about 0.672 of depthFar, inside the far plane.
		assertEquals(FarRenderer.edge(), 0.475f * FarRenderer.depthFar(), 1e-2);
		assertTrue(FarRenderer.fogStart() < FarRenderer.fogEnd());
		assertTrue(FarRenderer.fogEnd() < FarRenderer.edge());
		// The corner of the coarsest square is within the far plane.
		assertTrue(FarRenderer.depthFar() > FarRenderer.edge() * Math.sqrt(2));
	}

	@Test
	void visitsKeepTheirPlaceAndFade() {
		// Values up to 2^28 either way test the signs: x comes back from bits 33 and up, z from
		// bits 1 to 32 by shifting left 31 and then arithmetically right 32, and bit 0 is the
		// fading flag.
		for (int x : new int[] {0, 1, -1, 1 << 28, -(1 << 28)}) {
			for (int z : new int[] {0, 7, -7, 1 << 28, -(1 << 28)}) {
				for (boolean fading : new boolean[] {false, true}) {
					long visit = FarRenderer.visit(x, z, fading);
					assertEquals(x, (int) (visit >> 33));
					assertEquals(z, (int) (visit << 31 >> 32));
					assertEquals(fading, (visit & 1) != 0);
				}
			}
		}
	}

	@Test
	void theRingIsTheHoleOuterEdge() {
		// The ring counts columns lying exactly hole columns from cx on x, or on both axes; one
		// column nearer or further is not on it.
		int level = 3, hole = Far.hole(level), cx = Far.column(0, level);
		assertTrue(FarRenderer.ring(level, cx + hole, cx, 0, 0));
		assertTrue(FarRenderer.ring(level, cx - hole, cx + hole, 0, 0));
		assertFalse(FarRenderer.ring(level, cx + hole - 1, cx, 0, 0));
		assertFalse(FarRenderer.ring(level, cx + hole + 1, cx, 0, 0));
	}

	@Test
	void firstMeshesGoBeforeNewMeshes() {
		long near = Far.key(2, 0, 0), far = Far.key(2, 30, 0);
		// FIRST_MESH_ORDER chooses which rule is checked: when set, a far column's first mesh goes
		// before a near remesh, otherwise the near remesh wins; either way a near first mesh beats
		// a far one.
		long remeshNear = FarRenderer.meshPriority(near, 0, 0, true), firstFar = FarRenderer.meshPriority(far, 0, 0, false);
		if (FarRenderer.FIRST_MESH_ORDER) assertTrue(firstFar < remeshNear);
		else assertTrue(remeshNear < firstFar);
		assertTrue(FarRenderer.meshPriority(near, 0, 0, false) < firstFar);
	}

	@Test
	void sidesOppose() {
		// Sides pair as 0 with 1 and 2 with 3, each mapped to the other.
		assertEquals(1, FarRenderer.opposite(0));
		assertEquals(0, FarRenderer.opposite(1));
		assertEquals(3, FarRenderer.opposite(2));
		assertEquals(2, FarRenderer.opposite(3));
	}
}
