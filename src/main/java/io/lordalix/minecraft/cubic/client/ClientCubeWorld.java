/*
 * Client-side cube store that attaches itself once to a cubic client level, turns server payloads
 * into stored cubes, block changes and column tops, and passes each change on to the cube
 * renderer, the far renderer and the map hooks. The network handlers receive, unload, apply and
 * tops first update the inherited cube or tops map and then tell the renderer. A change of shader
 * block ids re-meshes everything. reset and close forget every cube; close also shuts both
 * renderers.
 */
package io.lordalix.minecraft.cubic.client;

import io.lordalix.minecraft.LordaLixMod;
import io.lordalix.minecraft.cubic.Cube;
import io.lordalix.minecraft.cubic.CubeCodec;
import io.lordalix.minecraft.cubic.CubeKey;
import io.lordalix.minecraft.cubic.CubeWorld;
import io.lordalix.minecraft.cubic.Cubic;
import io.lordalix.minecraft.cubic.CubicLevel;
import io.lordalix.minecraft.cubic.compat.CubicMaps;
import io.lordalix.minecraft.cubic.net.CubePayloads;
import io.lordalix.minecraft.platform.Platform;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;

import javax.annotation.Nullable;

import net.minecraft.class_1944;
import net.minecraft.class_1959;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_7924;

/**
 * The client's cube store, presented through the Level contract, holding the cubes the server sent and
 * feeding the renderers.
 */
public final class ClientCubeWorld extends CubeWorld {
	private final class_638 client;
	private final class_2378<class_1959> biomes;
	final CubeRenderer renderer;
	private final FarRenderer far;
	@Nullable
	private Object shaderIds;

	public ClientCubeWorld(class_638 level) {
		super(level);
		this.client = level;
		// The biome registry that CubeCodec.readSection uses when it decodes each received
		// section.
		this.biomes = level.method_30349().method_30530(class_7924.field_41236);
		this.renderer = new CubeRenderer(this);
		this.far = new FarRenderer(this);
	}

	/// WORLD
	@Nullable
	public static ClientCubeWorld current() {
		// Attaches to the level the client holds right now; returns null when there is none or its
		// dimension is not cubic.
		return attach(class_310.method_1551().field_1687);
	}

	@Nullable
	public static ClientCubeWorld attach(@Nullable class_638 level) {
		if (level == null || !Cubic.isCubic(level.method_27983())) return null;
		CubeWorld existing = CubicLevel.of(level);
		// An existing store is reused, so repeated calls for one level return the same instance
		// instead of replacing its cubes.
		if (existing instanceof ClientCubeWorld world) return world;
		ClientCubeWorld created = new ClientCubeWorld(level);
		((CubicLevel) level).lordalix$setCubes(created);
		return created;
	}

	public class_638 client() {
		return client;
	}

	public CubeRenderer renderer() {
		return renderer;
	}

	public FarRenderer far() {
		return far;
	}

	/** The client has no baseline terrain; every column's baseline top is a fixed value far below. */
	@Override
	protected int baselineTop(int x, int z) {
		return -16385;
	}

	@Override
	public void blockChanged(class_2338 position) {
	}

	/// MESH
	@Override
	protected void onRewritten(Cube cube) {
		renderer.cubeArrived(cube.key);
	}

	@Override
	protected void onStateStored(Cube cube, class_2338 position, class_2680 old, class_2680 state) {
		renderer.blockChanged(position, old, state);
	}

	/**
	 * The light the renderer holds for this position, falling back to the base lookup when it has none.
	 */
	@Override
	public int getBrightness(class_1944 type, class_2338 position) {
		int light = renderer.light(position, type);
		// A negative value from the renderer means it has no light for this position.
		return light >= 0 ? light : super.getBrightness(type, position);
	}

	/// NETWORK
	public void receive(CubePayloads.CubeData payload) {
		Cube cube = new Cube(payload.x(), payload.y(), payload.z(), CubeCodec.readSection(payload.section(), biomes));
		// The cube is adopted before its block-entity tags are applied and before the renderer
		// hears of it, so both work on the stored cube.
		adopt(cube);
		for (class_2487 tag : payload.blockEntities()) {
			class_2586 entity = getBlockEntity(new class_2338(tag.method_10550("x"), tag.method_10550("y"), tag.method_10550("z")), true);
			if (entity != null) Platform.INSTANCE.handleUpdateTag(entity, tag, client.method_30349());
		}
		renderer.cubeArrived(cube.key);
		CubicMaps.columnChanged(client, cube.x, cube.z);
	}

	public void unload(long[] positions) {
		for (long key : positions) {
			Cube cube = cubes.get(key);
			if (cube != null) forget(cube);
			// The mesh is dropped even when no cube is held, so a leftover mesh for that key is
			// cleared too.
			renderer.drop(key);
		}
	}

	public void apply(CubePayloads.BlockChanges payload) {
		for (CubePayloads.Change change : payload.changes()) {
			class_2338 position = new class_2338(change.x(), change.y(), change.z());
			if (Cubic.TRACE) LordaLixMod.LOGGER.info("cubic: client change at {} -> {} (cube present: {})", position, class_2248.method_9531(change.state()), cube(CubeKey.ofBlock(position)) != null);
			// A change for a cube this client does not hold is dropped.
			if (cube(CubeKey.ofBlock(position)) == null) continue;
			client.method_41928(position, class_2248.method_9531(change.state()), 19);
			// Shifting block coordinates right by 4 gives column coordinates, e.g. x = -17 gives
			// -2.
			CubicMaps.columnChanged(client, position.method_10263() >> 4, position.method_10260() >> 4);
			if (change.blockEntity() != null) {
				class_2586 entity = getBlockEntity(position, true);
				if (entity != null) Platform.INSTANCE.handleUpdateTag(entity, change.blockEntity(), client.method_30349());
			}
		}
	}

	public void tops(CubePayloads.ColumnTops payload) {
		long column = CubeKey.column(payload.cubeX(), payload.cubeZ());
		// The previous tops returned by put go to the renderer with the new ones, so it can
		// compare the two.
		int[] old = tops.put(column, payload.tops());
		renderer.topsChanged(payload.cubeX(), payload.cubeZ(), old, payload.tops());
		CubicMaps.columnChanged(client, payload.cubeX(), payload.cubeZ());
	}

	/// LIFECYCLE
	/**
	 * Re-meshes everything when the shader block ids change, so no cube keeps the old mapping.
	 */
	public void checkShaders() {
		Object2IntMap<class_2680> ids = ShaderBlocks.ids();
		// This is an identity check, so only a different map instance triggers the full re-mesh;
		// repeated calls with the same map cost nothing.
		if (ids == shaderIds) return;
		shaderIds = ids;
		renderer.remeshAll();
		far.shadersChanged(ids);
	}

	/** Drops every cube and its mesh, and clears the column tops. */
	public void reset() {
		// The loop runs over a copy so that forget can change cubes while it runs.
		for (Cube cube : new ArrayList<>(cubes.values())) {
			forget(cube);
			renderer.drop(cube.key);
		}
		tops.clear();
	}

	public void close() {
		renderer.close();
		far.close();
		// The renderers are closed first, so cubes are only forgotten here, with no per-key mesh
		// drop.
		for (Cube cube : new ArrayList<>(cubes.values())) forget(cube);
	}
}
