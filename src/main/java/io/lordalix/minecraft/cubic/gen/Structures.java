/*
 * Plans and draws three kinds of underground features into one 16-block section at a time: layered
 * geodes, buried bone fossils, and cobblestone dungeons with a spawner and chests. place asks each
 * of the 27 sections around the target for its plan through cached, which builds a plan from a
 * random source seeded by the world seed and the section coordinates. It then draws every plan
 * through a Cut, which drops writes outside the target section. Plans are kept in three concurrent
 * maps shared by all calls. Geodes are drawn first, then fossils, then dungeons, so a later kind
 * can overwrite blocks an earlier one wrote.
 */
package io.lordalix.minecraft.cubic.gen;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2281;
import net.minecraft.class_2350;
import net.minecraft.class_2465;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_2826;
import net.minecraft.class_3532;
import net.minecraft.class_3756;
import net.minecraft.class_5542;
import net.minecraft.class_5819;
import net.minecraft.class_5820;

/**
 * Seeded underground features: small geodes, hidden fossils, and mossy dungeons.
 * Each is planned once per section from the seed and drawn into every
 * neighbouring section it reaches, so decorating one section at a time gives
 * the same answer every time.
 */
final class Structures {
	private static final class_2680 AIR = class_2246.field_10124.method_9564();
	private static final class_2680 COBBLE = class_2246.field_10445.method_9564();
	private static final class_2680 MOSSY = class_2246.field_9989.method_9564();
	private static final class_2680 SPAWNER = class_2246.field_10260.method_9564();

	private final Underground ground;
	private final long seed;
	private final class_3756 geodeNoise;
	/**
	 * Keyed by packed section coordinates. An Optional.empty entry records that a section has no
	 * feature of that kind, so it is not planned again.
	 */
	private final ConcurrentHashMap<Long, Optional<Geode>> geodes = new ConcurrentHashMap<>();
	private final ConcurrentHashMap<Long, Optional<Dungeon>> dungeons = new ConcurrentHashMap<>();
	private final ConcurrentHashMap<Long, Optional<Fossil>> fossils = new ConcurrentHashMap<>();

	Structures(Underground ground, long seed) {
		this.ground = ground;
		this.seed = seed;
		// A fixed constant is XORed into the seed before seeding the noise that roughens geode
		// shell boundaries.
		this.geodeNoise = new class_3756(new class_5820(seed ^ 0x47454F4445L));
	}

	/**
	 * Writes the features planned in this section and its neighbours into the
	 * section's block data in place.
	 */
	void place(class_2826 section, int cx, int cy, int cz, List<class_2487> blockEntities, List<class_2487> entities) {
		Cut cut = new Cut(section, cx, cy, cz, blockEntities, entities);
		// Only the 3x3x3 block of sections around the target is consulted, so anything drawn here
		// must be planned in the target section or a neighbour of it.
		for (int dy = -1; dy <= 1; dy++) {
			for (int dz = -1; dz <= 1; dz++) {
				for (int dx = -1; dx <= 1; dx++) {
					cached(geodes, cx + dx, cy + dy, cz + dz, this::planGeode).ifPresent(g -> drawGeode(g, cut));
				}
			}
		}
		for (int dy = -1; dy <= 1; dy++) {
			for (int dz = -1; dz <= 1; dz++) {
				for (int dx = -1; dx <= 1; dx++) {
					cached(fossils, cx + dx, cy + dy, cz + dz, this::planFossil).ifPresent(f -> drawFossil(f, cut));
				}
			}
		}
		for (int dy = -1; dy <= 1; dy++) {
			for (int dz = -1; dz <= 1; dz++) {
				for (int dx = -1; dx <= 1; dx++) {
					cached(dungeons, cx + dx, cy + dy, cz + dz, this::planDungeon).ifPresent(d -> drawDungeon(d, cut));
				}
			}
		}
	}

	private static <T> Optional<T> cached(ConcurrentHashMap<Long, Optional<T>> cache, int x, int y, int z, Planner<T> planner) {
		// x and z keep their low 22 bits and y its low 20. For example, (1, 2, 3) packs to (1 <<
		// 42) | (2 << 22) | 3, and x = -1 fills bits 42 to 63. Coordinates that agree in those
		// bits share a key.
		long key = ((long) (x & 0x3FFFFF) << 42) | ((long) (y & 0xFFFFF) << 22) | (z & 0x3FFFFF);
		var plan = cache.get(key);
		if (plan != null) return plan;
		plan = planner.plan(x, y, z);
		// Once a map holds more than 16,384 plans it is emptied completely, which bounds memory.
		// Dropped plans are planned again on the next request.
		if (cache.size() > 16_384) cache.clear();
		// If another thread stored a plan first, that plan stays in the map, but this call still
		// returns the plan it computed itself.
		cache.putIfAbsent(key, plan);
		return plan;
	}

	private interface Planner<T> {
		Optional<T> plan(int x, int y, int z);
	}

	/** Writes features into one real section's paletted storage in place. */
	private static final class Cut {
		final class_2826 section;
		final int x0;
		final int y0;
		final int z0;
		final List<class_2487> blockEntities;
		final List<class_2487> entities;

		Cut(class_2826 section, int cx, int cy, int cz, List<class_2487> blockEntities, List<class_2487> entities) {
			this.section = section;
			// Shifting by 4 gives the section's world origin, and it is also correct for
			// negatives: cx = -1 gives -16.
			this.x0 = cx << 4;
			this.y0 = cy << 4;
			this.z0 = cz << 4;
			this.blockEntities = blockEntities;
			this.entities = entities;
		}

		boolean inside(int x, int y, int z) {
			return x >= x0 && y >= y0 && z >= z0 && x < x0 + 16 && y < y0 + 16 && z < z0 + 16;
		}

		class_2680 get(int x, int y, int z) {
			// Assumes the position is inside the section; every caller checks inside before
			// calling get.
			return section.method_12254(x - x0, y - y0, z - z0);
		}

		void set(int x, int y, int z, class_2680 state) {
			if (!inside(x, y, z)) return;
			// Never overwrite bedrock.
			if (get(x, y, z).method_27852(class_2246.field_9987)) return;
			section.method_12256(x - x0, y - y0, z - z0, state, false);
		}

		/**
		 * Tags for positions outside this section are dropped. Kept tags are stamped with world
		 * coordinates before being queued.
		 */
		void blockEntity(int x, int y, int z, class_2487 tag) {
			if (!inside(x, y, z)) return;
			tag.method_10569("x", x);
			tag.method_10569("y", y);
			tag.method_10569("z", z);
			blockEntities.add(tag);
		}
	}

	/**
	 * The mob id is nested under SpawnData.entity.id.
	 */
	private static class_2487 spawner(String mob) {
		var tag = new class_2487();
		var data = new class_2487();
		var entity = new class_2487();
		tag.method_10582("id", "minecraft:mob_spawner");
		entity.method_10582("id", mob);
		data.method_10566("entity", entity);
		tag.method_10566("SpawnData", data);
		return tag;
	}

	private static class_2487 chest(String lootTable, long lootSeed) {
		var tag = new class_2487();
		tag.method_10582("id", "minecraft:chest");
		tag.method_10582("LootTable", lootTable);
		tag.method_10544("LootTableSeed", lootSeed);
		return tag;
	}

	private int depthUnder(int x, int y, int z) {
		return ground.depth(x, y, z);
	}

	private record Fossil(
			int x, int y, int z, boolean alongX, int length, boolean deep, long salt
	) {
	}

	private Optional<Fossil> planFossil(int cx, int cy, int cz) {
		// Only one section in 256 passes this roll and goes on to try a fossil.
		var random = Underground.random(seed ^ ground.mix(cx, cy, cz) ^ 0x464F53_53494CL);
		if (random.method_43048(256) != 0) {
			return Optional.empty();
		}
		int x = (cx << 4) + random.method_43048(16);
		int y = (cy << 4) + random.method_43048(16);
		int z = (cz << 4) + random.method_43048(16);
		int vy = Underground.vanillaY(y, ground.floor(x, z));
		boolean deep = vy < 0;
		// Deep fossils sit between -64 and -8, shallow ones at or below 64.
		if (deep ? vy < -64 || vy > -8 : vy > 64) return Optional.empty();
		// Only bury fossils at least 12 blocks deep in solid ground.
		if (depthUnder(x, y, z) < 12 || !ground.solid(x, y, z)) return Optional.empty();
		// alongX picks the spine axis, the length is 5 to 9, and salt drives the per-block rolls
		// in put.
		return Optional.of(new Fossil(x, y, z, random.method_43056(), 5 + random.method_43048(5), deep, random.method_43055()));
	}

	private void drawFossil(Fossil f, Cut cut) {
		// Spine bones get an axis matching the spine's direction; ribs and skull use the default
		// state.
		var bone = class_2246.field_10166.method_9564().method_11657(
				class_2465.field_11459,
				f.alongX ? class_2350.class_2351.field_11048 : class_2350.class_2351.field_11051
		);
		var upright = class_2246.field_10166.method_9564();
		var ore = f.deep ? class_2246.field_29029.method_9564() : class_2246.field_10418.method_9564();
		// Lay the backbone, with ribs on every other segment short of the end.
		for (int i = 0; i < f.length; i++) {
			put(f, cut, i, 0, 0, bone, ore);
			// Ribs sit on odd segments short of the last two. For length 7, that is segments 1 and
			// 3, since 5 is not below 5. Each rib puts blocks one up at side ±1, and at side ±2 on
			// levels 0 and -1.
			if (i % 2 == 1 && i < f.length - 2) {
				for (int s = -1; s <= 1; s += 2) {
					put(f, cut, i, 1, s, upright, ore);
					put(f, cut, i, 0, 2 * s, upright, ore);
					put(f, cut, i, -1, 2 * s, upright, ore);
				}
			}
		}
		// A 2x2x2 skull at the end of the spine.
		for (int a = 0; a < 2; a++) for (int b = 0; b < 2; b++) for (int c = 0; c < 2; c++)
			put(f, cut, f.length + a, b, c, upright, ore);
	}

	/**
	 * Maps spine-relative (along, up, side) to world coordinates. When alongX is set, along runs
	 * on x and side on z; otherwise the two are swapped.
	 */
	private void put(Fossil f, Cut cut, int along, int up, int side, class_2680 bone, class_2680 ore) {
		int x = f.x + (f.alongX ? along : side);
		int y = f.y + up;
		int z = f.z + (f.alongX ? side : along);
		// Only bury bones in rock; never hang them in open air.
		if (!cut.inside(x, y, z) || !Underground.rock(cut.get(x, y, z))) return;
		// floorMod keeps the roll in 0 to 99 even when the mix is negative. Rolls 0 to 9 leave a
		// gap, 10 to 19 place ore, and the rest place bone.
		var roll = Math.floorMod(ground.mix(x, y, z) ^ f.salt, 100);
		if (roll < 10) return;
		cut.set(x, y, z, roll < 20 ? ore : bone);
	}

	private record Point(int x, int y, int z, int offset) {
	}

	/**
	 * A small geode: a layered shell around a hollow core, with budding amethyst
	 * in the inner layer and an optional crack cutting through.
	 */
	private record Geode(
			List<Point> points, List<Point> crack, double crackSize,
			double layer, long salt
	) {
	}

	private Optional<Geode> planGeode(int cx, int cy, int cz) {
		var random = Underground.random(seed ^ ground.mix(cx, cy, cz) ^ 0x47454F4445L);
		// Only 16 in 2112 sections try for a geode.
		if (random.method_43048(2112) >= 16) return Optional.empty();
		int x = (cx << 4) + random.method_43048(16);
		int y = (cy << 4) + random.method_43048(16);
		int z = (cz << 4) + random.method_43048(16);
		int vy = Underground.vanillaY(y, ground.floor(x, z));
		// Rejects vanilla-equivalent heights outside -58 to 30, and spots less than 24 deep.
		if (vy < -58 || vy > 30 || depthUnder(x, y, z) < 24) return Optional.empty();
		// Three or four jittered points; the attempt is rejected if more than
		// one of them falls outside solid ground.
		int count = 3 + random.method_43048(2);
		int invalid = 0;
		var points = new ArrayList<Point>();
		for (int i = 0; i < count; i++) {
			var p = new Point(
					x + 4 + random.method_43048(3), y + 4 + random.method_43048(3),
					z + 4 + random.method_43048(3), 1 + random.method_43048(2)
			);
			// The increment runs only for a non-solid point, so the first invalid point is kept
			// and a second rejects the whole plan.
			if (!ground.solid(p.x, p.y, p.z) && ++invalid > 1) return Optional.empty();
			points.add(p);
		}
		// layer is 0.5 for three points and about 0.667 for four. It shifts the outer shell
		// thresholds in shell.
		double layer = count / 6.0;
		// For example, with three points and a zero double this gives 1/sqrt(2), about 0.707; a
		// fourth point adds layer under the root, which shrinks crackSize.
		double crackSize = 1.0 / Math.sqrt(2.0 + random.method_43058() / 2.0 + (count > 3 ? layer : 0.0));
		var crack = new ArrayList<Point>();
		// About 95% of geodes get a crack.
		if (random.method_43057() < 0.95F) {
			// Three stacked points on one side form the crack.
			int side = random.method_43048(4);
			int out = count * 2 + 1;
			// side 0 offsets on x, 1 on z, 2 on both, and 3 on neither. out is 7 for three points
			// or 9 for four. The crack points sit at heights y+7, y+5 and y+1, each with offset 2.
			int ox = side == 0 || side == 2 ? out : 0;
			int oz = side == 1 || side == 2 ? out : 0;
			for (int h : new int[]{7, 5, 1}) crack.add(new Point(x + ox, y + h, z + oz, 2));
		}
		return Optional.of(new Geode(points, crack, crackSize, layer, random.method_43055()));
	}

	private enum Shell {NONE, AIR, INNER, MIDDLE, OUTER}

	private Shell shell(Geode g, int x, int y, int z) {
		// The noise is scaled to 0.05 and added once per point, so four points add it four times.
		double noise = geodeNoise.method_33658(x / 16.0, y / 16.0, z / 16.0) * 0.05;
		double d = 0.0;
		double c = 0.0;
		for (var p : g.points) {
			d += class_3532.method_48118(dist(x, y, z, p) + p.offset) + noise;
		}
		for (var p : g.crack) {
			c += class_3532.method_48118(dist(x, y, z, p) + p.offset) + noise;
		}
		// The bands nest by d. With layer 0.5, d below about 0.461 is NONE, then OUTER up to
		// 0.520, MIDDLE up to 0.609, INNER up to 0.767, and AIR at or above 0.767.
		if (d < 1.0 / Math.sqrt(4.2 + g.layer)) return Shell.NONE;
		// The crack only opens air within the shell.
		if (!g.crack.isEmpty() && c >= g.crackSize && d < 1.0 / Math.sqrt(1.7)) return Shell.AIR;
		if (d >= 1.0 / Math.sqrt(1.7)) return Shell.AIR;
		if (d >= 1.0 / Math.sqrt(2.2 + g.layer)) return Shell.INNER;
		if (d >= 1.0 / Math.sqrt(3.2 + g.layer)) return Shell.MIDDLE;
		return Shell.OUTER;
	}

	/**
	 * Squared distance; no root is taken here.
	 */
	private static double dist(int x, int y, int z, Point p) {
		double dx = x - p.x;
		double dy = y - p.y;
		double dz = z - p.z;
		return dx * dx + dy * dy + dz * dz;
	}

	private void drawGeode(Geode g, Cut cut) {
		// The window runs from 16 below to 12 above the first point on each axis, clipped to this
		// section.
		var first = g.points.get(0);
		// First lay the shell blocks; buds come in a second pass once the void exists.
		for (int y = Math.max(cut.y0, first.y - 16); y <= Math.min(cut.y0 + 15, first.y + 12); y++) {
			for (int z = Math.max(cut.z0, first.z - 16); z <= Math.min(cut.z0 + 15, first.z + 12); z++) {
				for (int x = Math.max(cut.x0, first.x - 16); x <= Math.min(cut.x0 + 15, first.x + 12); x++) {
					var shell = shell(g, x, y, z);
					if (shell == Shell.NONE) continue;
					// The same mix is recomputed for the budding block in the second pass, so both
					// passes agree on which inner cells are budding.
					long r = ground.mix(x ^ g.salt, y, z);
					var state = switch (shell) {
						case AIR -> AIR;
						case INNER -> budding(r)
								? class_2246.field_27160.method_9564()
								: class_2246.field_27159.method_9564();
						case MIDDLE -> class_2246.field_27114.method_9564();
						default -> class_2246.field_29032.method_9564();
					};
					cut.set(x, y, z, state);
				}
			}
		}
		// Then grow a bud into an air cell from a budding block whose first
		// open face points at it, at most one per air cell.
		for (int y = Math.max(cut.y0, first.y - 16); y <= Math.min(cut.y0 + 15, first.y + 12); y++) {
			for (int z = Math.max(cut.z0, first.z - 16); z <= Math.min(cut.z0 + 15, first.z + 12); z++) {
				for (int x = Math.max(cut.x0, first.x - 16); x <= Math.min(cut.x0 + 15, first.x + 12); x++) {
					// Skips cells that are no longer air, such as bedrock kept by set, and air
					// that is not in the geode's AIR band.
					if (!cut.get(x, y, z).method_26215() || shell(g, x, y, z) != Shell.AIR) continue;
					for (var d : class_2350.values()) {
						// b is the neighbour on the far side from d, so a bud placed here grows
						// out of b in direction d.
						int bx = x - d.method_10148();
						int by = y - d.method_10164();
						int bz = z - d.method_10165();
						if (shell(g, bx, by, bz) != Shell.INNER) continue;
						long r = ground.mix(bx ^ g.salt, by, bz);
						// A bud needs a budding block, a roll below 35 on bits 20 and up of the
						// mix, and d being b's first open face. Together these give each budding
						// block at most one bud.
						if (!budding(r) || Math.floorMod(r >>> 20, 100) >= 35 || firstOpen(g, bx, by, bz) != d) continue;
						// Bits 28 and up of the mix pick one of four bud blocks.
						var bud = switch (Math.floorMod(r >>> 28, 4)) {
							case 0 -> class_2246.field_27164;
							case 1 -> class_2246.field_27163;
							case 2 -> class_2246.field_27162;
							default -> class_2246.field_27161;
						};
						cut.set(x, y, z, bud.method_9564().method_11657(class_5542.field_27087, d));
						break;
					}
				}
			}
		}
	}

	private static boolean budding(long r) {
		// 83 in 1000 inner cells, about 8.3%, become budding.
		return Math.floorMod(r, 1000) < 83;
	}

	@Nullable
	private class_2350 firstOpen(Geode g, int x, int y, int z) {
		for (var d : class_2350.values()) {
			if (shell(g, x + d.method_10148(), y + d.method_10164(), z + d.method_10165()) == Shell.AIR) return d;
		}
		return null;
	}

	private record Dungeon(
			int x, int y, int z, int rx, int rz, String mob, List<int[]> chests, long salt
	) {
	}

	private static final String[] DUNGEON_MOBS = {
			"minecraft:skeleton", "minecraft:zombie", "minecraft:zombie", "minecraft:spider"
	};

	private Optional<Dungeon> planDungeon(int cx, int cy, int cz) {
		var random = Underground.random(seed ^ ground.mix(cx, cy, cz) ^ 0x44554E47L);
		// Each of up to three attempts draws fresh values, and the first attempt that fits wins.
		for (int attempt = 0; attempt < 3; attempt++) {
			int x = (cx << 4) + random.method_43048(16);
			int y = (cy << 4) + random.method_43048(16);
			int z = (cz << 4) + random.method_43048(16);
			int rx = 2 + random.method_43048(2);
			int rz = 2 + random.method_43048(2);
			if (depthUnder(x, y, z) < 12 || Underground.vanillaY(y, ground.floor(x, z)) <= -53
					|| !ground.solid(x, y - 1, z) || !ground.solid(x, y + 4, z)
					|| !fits(x, y, z, rx, rz)) continue;
			var chests = new ArrayList<int[]>();
			for (int c = 0; c < 2; c++) {
				for (int t = 0; t < 3; t++) {
					// A chest goes only where exactly one solid wall is beside it.
					int px = x + random.method_43048(rx * 2 + 1) - rx;
					int pz = z + random.method_43048(rz * 2 + 1) - rz;
					var wall = wallOf(x, z, rx, rz, px, pz, y);
					// Rejects spots with no wall or more than one wall beside them, the spawner
					// cell, and columns that already hold a chest.
					if (wall == null || (px == x && pz == z)
							|| chests.stream().anyMatch(o -> o[0] == px && o[2] == pz)) continue;
					// The last element stores a facing derived from the wall direction;
					// drawDungeon turns it back into a direction with class_2350.method_10139.
					chests.add(new int[]{px, y, pz, wall.method_10153().method_10161()});
					break;
				}
			}
			return Optional.of(new Dungeon(
					x, y, z, rx, rz,
					DUNGEON_MOBS[random.method_43048(DUNGEON_MOBS.length)],
					chests, random.method_43055()
			));
		}
		return Optional.empty();
	}

	private boolean fits(int x, int y, int z, int rx, int rz) {
		// The side walls must sit in solid material and leave between one and
		// five entrances.
		int openings = 0;
		// The ring is the cells where |dx| = rx+1 or |dz| = rz+1; for rx = rz = 2 that is 7x7
		// minus 5x5, or 24 columns. A column counts as an opening when neither y nor y+1 is solid.
		for (int dx = -rx - 1; dx <= rx + 1; dx++) for (int dz = -rz - 1; dz <= rz + 1; dz++) {
			boolean wall = Math.abs(dx) == rx + 1 || Math.abs(dz) == rz + 1;
			if (!wall) continue;
			if (ground.solid(x + dx, y, z + dz) || ground.solid(x + dx, y + 1, z + dz)) continue;
			if (++openings > 5) return false;
		}
		if (openings == 0) return false;
		// Floor and ceiling must be solid all the way across.
		for (int dx = -rx - 1; dx <= rx + 1; dx++) for (int dz = -rz - 1; dz <= rz + 1; dz++) {
			if (!ground.solid(x + dx, y - 1, z + dz) || !ground.solid(x + dx, y + 4, z + dz)) return false;
		}
		return true;
	}

	@Nullable
	private class_2350 wallOf(int x, int z, int rx, int rz, int px, int pz, int y) {
		class_2350 found = null;
		for (var d : class_2350.class_2353.field_11062) {
			int qx = px + d.method_10148();
			int qz = pz + d.method_10165();
			// The neighbour must lie on the wall ring. A corner spot touching two solid wall
			// columns makes wallOf return null.
			if (Math.abs(qx - x) != rx + 1 && Math.abs(qz - z) != rz + 1) continue;
			if (!ground.solid(qx, y, qz)) continue;
			if (found != null) return null;
			found = d;
		}
		return found;
	}

	private void drawDungeon(Dungeon d, Cut cut) {
		for (int dx = -d.rx - 1; dx <= d.rx + 1; dx++) {
			for (int dy = -1; dy <= 4; dy++) {
				for (int dz = -d.rz - 1; dz <= d.rz + 1; dz++) {
					int x = d.x + dx;
					int y = d.y + dy;
					int z = d.z + dz;
					if (!cut.inside(x, y, z)) continue;
					// The interior, y to y+3, is carved to air. The shell is the floor row, the
					// ceiling row and the ring.
					boolean shell = dy == -1 || dy == 4
							|| Math.abs(dx) == d.rx + 1 || Math.abs(dz) == d.rz + 1;
					if (!shell) cut.set(x, y, z, AIR);
					else {
						// Wall cells above open ground are left open as doorways.
						if (dy <= -1 || ground.solid(x, y - 1, z)) {
							if (ground.solid(x, y, z)) {
								cut.set(x, y, z, dy == -1
										&& Math.floorMod(ground.mix(x ^ d.salt, y, z), 4) != 0 ? MOSSY : COBBLE);
							}
						} else cut.set(x, y, z, AIR);
					}
				}
			}
		}
		// Only the section that contains the centre gets the spawner and its block entity.
		if (cut.inside(d.x, d.y, d.z)) {
			cut.set(d.x, d.y, d.z, SPAWNER);
			cut.blockEntity(d.x, d.y, d.z, spawner(d.mob));
		}
		// i counts chests skipped in this section too, so each chest's loot seed is salt + 31 ×
		// index whichever section draws it.
		int i = 0;
		for (var c : d.chests) {
			if (!cut.inside(c[0], c[1], c[2])) {
				i++;
				continue;
			}
			cut.set(c[0], c[1], c[2], class_2246.field_10034.method_9564()
					.method_11657(class_2281.field_10768, class_2350.method_10139(c[3])));
			cut.blockEntity(c[0], c[1], c[2], chest("minecraft:chests/simple_dungeon", d.salt + 31L * i++));
		}
	}
}
