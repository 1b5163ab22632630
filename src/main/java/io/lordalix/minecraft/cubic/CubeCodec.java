/*
 * Turns cubes into versioned NBT compound tags and back, and into vanilla's section packet bytes
 * and back. Each tag stores the version, the cube's grid coordinates, block states and biomes
 * encoded with shared codecs, an optional block entity list and an untouched flag. Saving an
 * existing cube and saving a generated one both go through sectionTag, so the two share one
 * layout. Reading rebuilds a section from the two palettes and hands back the saved block entity
 * tags without loading them.
 */
package io.lordalix.minecraft.cubic;

import com.mojang.serialization.Codec;

import io.lordalix.minecraft.LordaLixMod;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1959;
import net.minecraft.class_1972;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2509;
import net.minecraft.class_2520;
import net.minecraft.class_2540;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2826;
import net.minecraft.class_2841;
import net.minecraft.class_6880;
import net.minecraft.class_7225;
import net.minecraft.class_7522;

/** Versioned NBT form of {@link Cube}s, built from vanilla's section codecs. */
public final class CubeCodec {
	public static final int VERSION = 1;
	/** Flag set on cubes that were never edited. */
	public static final String UNTOUCHED = "untouched";
	public static final String UNPOPULATED = "unpopulated";
	public static final String ENTITIES = "entities";

	/**
	 * Block states need no registry passed in, so one static codec serves every instance; it is
	 * built with the same state that CubeLight uses as air.
	 */
	private static final Codec<class_2841<class_2680>> STATES = class_2841.method_44343(class_2248.field_10651, class_2680.field_24734, class_2841.class_6563.field_34569, class_2246.field_10124.method_9564());

	private final Codec<class_7522<class_6880<class_1959>>> biomes;
	private final class_2378<class_1959> biomeRegistry;

	public CubeCodec(class_2378<class_1959> biomeRegistry) {
		this.biomeRegistry = biomeRegistry;
		// The biome codec depends on the registry given, so each instance builds its own, with
		// that registry's entry for class_1972.field_9451 as its default.
		this.biomes = class_2841.method_44347(biomeRegistry.method_40295(), biomeRegistry.method_40294(), class_2841.class_6563.field_34570, biomeRegistry.method_40290(class_1972.field_9451));
	}

	public record Decoded(class_2826 section, List<class_2487> blockEntities) {
	}

	public class_2487 write(Cube cube, class_7225.class_7874 registries) {
		class_2487 tag = sectionTag(cube.x, cube.y, cube.z, cube.section);

		class_2499 entities = new class_2499();
		// Block entities for which method_11015 returns true are left out of the save.
		for (class_2586 entity : cube.blockEntities.values()) {
			if (!entity.method_11015()) {
				entities.add(entity.method_38242(registries));
			}
		}
		// With no block entities the key is left out entirely.
		if (!entities.isEmpty()) {
			tag.method_10566("block_entities", entities);
		}
		// A cube that was ever edited simply lacks the flag; it is never written as false.
		if (!cube.edited) {
			tag.method_10556(UNTOUCHED, true);
		}

		return tag;
	}

	/** Writes a freshly generated cube: its block entities come already in saved form, and the
	 * cube is marked untouched. */
	public class_2487 writeGenerated(int x, int y, int z, class_2826 section, List<class_2487> blockEntities) {
		class_2487 tag = sectionTag(x, y, z, section);

		if (!blockEntities.isEmpty()) {
			class_2499 entities = new class_2499();
			entities.addAll(blockEntities);
			tag.method_10566("block_entities", entities);
		}

		tag.method_10556(UNTOUCHED, true);
		return tag;
	}

	private class_2487 sectionTag(int x, int y, int z, class_2826 section) {
		class_2487 tag = new class_2487();
		tag.method_10569("v", VERSION);
		tag.method_10569("x", x);
		tag.method_10569("y", y);
		tag.method_10569("z", z);
		// getOrThrow makes an encoding failure throw rather than leave a tag with no blocks.
		tag.method_10566("blocks", STATES.encodeStart(class_2509.field_11560, section.method_12265()).getOrThrow());
		tag.method_10566("biomes", biomes.encodeStart(class_2509.field_11560, section.method_38294()).getOrThrow());
		return tag;
	}

	public static List<class_2487> tags(class_2487 tag, String key) {
		List<class_2487> list = new ArrayList<>();
		// 10: compound tags.
		for (class_2520 entry : tag.method_10554(key, 10)) {
			list.add((class_2487) entry);
		}
		return list;
	}

	public Decoded read(class_2487 tag) {
		// promotePartial logs a decoding error through missing and keeps whatever partial result
		// came with it; getOrThrow throws only when there is no result at all.
		class_2841<class_2680> states = STATES.parse(class_2509.field_11560, tag.method_10580("blocks")).promotePartial(error -> missing(tag, error)).getOrThrow();
		class_7522<class_6880<class_1959>> biomeData = biomes.parse(class_2509.field_11560, tag.method_10580("biomes")).promotePartial(error -> missing(tag, error)).getOrThrow();

		// Recount the section's blocks after decoding.
		class_2826 section = new class_2826(states, biomeData);
		section.method_12253();
		return new Decoded(section, tags(tag, "block_entities"));
	}

	private static void missing(class_2487 tag, String error) {
		// The coordinates come from the tag itself, which is why they are written next to the
		// data.
		LordaLixMod.LOGGER.warn("Saved cube [{},{},{}]: {}", tag.method_10550("x"), tag.method_10550("y"), tag.method_10550("z"), error);
	}

	/** Writes a section in vanilla's section packet form. */
	public static byte[] sectionBytes(class_2826 section) {
		// The estimated size is only the starting capacity, since an unpooled buffer grows as it
		// is written to.
		class_2540 buffer = new class_2540(Unpooled.buffer(section.method_12260()));
		section.method_12257(buffer);
		byte[] bytes = new byte[buffer.readableBytes()];
		buffer.method_52979(bytes);
		return bytes;
	}

	/**
	 * This is the inverse of sectionBytes and must be given the same biome registry the bytes were
	 * written with.
	 */
	public static class_2826 readSection(byte[] bytes, class_2378<class_1959> biomes) {
		class_2826 section = new class_2826(biomes);
		section.method_12258(new class_2540(Unpooled.wrappedBuffer(bytes)));
		section.method_12253();
		return section;
	}

	public class_2378<class_1959> biomeRegistry() {
		return biomeRegistry;
	}
}
