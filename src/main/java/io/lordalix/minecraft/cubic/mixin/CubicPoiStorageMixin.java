/*
 * Keeps cubic sections out of the vanilla section storage's disk path. For a section that
 * lordalix$cubicOnly accepts, loading only reads the in-memory map, creating stores the new
 * section in that map, and setDirty is cancelled. Sections created here are also recorded per
 * chunk column in lordalix$columns, which lordalix$cubicSections reads to serve column queries.
 * lordalix$forget removes a section from both structures, keeping the two in step.
 */
package io.lordalix.minecraft.cubic.mixin;

import io.lordalix.minecraft.cubic.CubicLevel;
import io.lordalix.minecraft.cubic.CubicPoiStore;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Optional;
import java.util.function.Function;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_4076;
import net.minecraft.class_4180;
import net.minecraft.class_5539;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Sections of {@link class_4180} outside the vanilla build height on cubic levels: kept in memory only,
 * never loaded from or marked dirty for vanilla storage, and indexed per chunk column.
 */
@Mixin(class_4180.class)
abstract class CubicPoiStorageMixin<R> implements CubicPoiStore {
	@Shadow
	@Final
	protected class_5539 field_27240;

	/**
	 * Shared with vanilla: it maps each packed section key to its section, or to an empty
	 * Optional.
	 */
	@Shadow
	@Final
	private Long2ObjectMap<Optional<R>> field_18692;

	@Shadow
	@Final
	private Function<Runnable, R> field_18695;

	@Shadow
	protected abstract void method_19288(long section);

	/** {@link CubicPoiStore}: which cubic sections currently exist per chunk. */
	@Unique
	private final Long2ObjectOpenHashMap<IntSet> lordalix$columns = new Long2ObjectOpenHashMap<>();

	/** A section is cubic when the store belongs to a cubic level and the section lies outside the vanilla build height. */
	@Unique
	private boolean lordalix$cubicOnly(long section) {
		// All three checks must pass. The last applies field_27240.method_31601 to the block y
		// derived from the section's y index.
		return field_27240 instanceof class_1937 level
			&& CubicLevel.of(level) != null
			&& field_27240.method_31601(class_4076.method_18688(class_4076.method_18689(section)));
	}

	@Inject(method = "getOrLoad", at = @At("HEAD"), cancellable = true)
	private void lordalix$cubicLoad(long section, CallbackInfoReturnable<Optional<R>> result) {
		if (!lordalix$cubicOnly(section)) {
			return;
		}
		Optional<R> held = field_18692.get(section);
		// An absent entry yields empty rather than a disk load, so a cubic section that was never
		// created reads as empty.
		result.setReturnValue(held != null ? held : Optional.empty());
	}

	@Inject(method = "getOrCreate", at = @At("HEAD"), cancellable = true)
	private void lordalix$cubicCreate(long section, CallbackInfoReturnable<R> result) {
		if (!lordalix$cubicOnly(section)) {
			return;
		}
		Optional<R> held = field_18692.get(section);
		// Only a present value is reused. An entry holding an empty Optional is overwritten by a
		// newly made section.
		if (held != null && held.isPresent()) {
			result.setReturnValue(held.get());
			return;
		}
		// The factory receives a callback that calls method_19288 for this section.
		R made = field_18695.apply(() -> method_19288(section));
		field_18692.put(section, Optional.of(made));
		lordalix$columns.computeIfAbsent(class_1923.method_8331(class_4076.method_18686(section),
			class_4076.method_18690(section)), chunk -> new IntOpenHashSet()).add(class_4076.method_18689(section));
		result.setReturnValue(made);
	}

	@Inject(method = "setDirty", at = @At("HEAD"), cancellable = true)
	private void lordalix$cubicDirty(long section, CallbackInfo info) {
		if (lordalix$cubicOnly(section)) {
			info.cancel();
		}
	}

	@Override
	public Stream<R> lordalix$cubicSections(long chunk) {
		// Missing and empty sets are treated alike, giving an empty stream.
		IntSet sections = lordalix$columns.get(chunk);
		if (sections == null || sections.isEmpty()) {
			return Stream.empty();
		}
		int x = class_1923.method_8325(chunk);
		int z = class_1923.method_8332(chunk);
		// The y values are copied into an array when the method is called. Sections forgotten
		// afterwards fail the null or present filter and are skipped.
		return IntStream.of(sections.toIntArray())
			.mapToObj(y -> field_18692.get(class_4076.method_18685(x, y, z)))
			.filter(held -> held != null && held.isPresent())
			.map(Optional::get);
	}

	@Override
	public void lordalix$forget(long section) {
		if (!lordalix$cubicOnly(section)) {
			return;
		}
		field_18692.remove(section);
		long chunk = class_1923.method_8331(class_4076.method_18686(section), class_4076.method_18690(section));
		IntSet sections = lordalix$columns.get(chunk);
		// A column whose last section is removed drops its set, so lordalix$columns holds no empty
		// sets.
		if (sections != null && sections.remove(class_4076.method_18689(section)) && sections.isEmpty()) {
			lordalix$columns.remove(chunk);
		}
		// method_19288 runs only after the section is gone from both the map and the column index.
		method_19288(section);
	}
}
