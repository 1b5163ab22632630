/*
 * On a cubic server level, the structure manager's chunk queries are answered from the cube
 * generator's structure starts instead of from the level's own records. Each injection first asks
 * lordalix$cubes for the generator. When it is null the handler returns without setting a value,
 * so the vanilla body runs unchanged. Otherwise the handler computes its answer from
 * generator().structureStarts(chunkX, chunkZ) or structureStart(structure, chunkX, chunkZ) and
 * sets the return value, or cancels, before vanilla starts. Block positions become chunk
 * coordinates with >> 4, while chunk and section positions pass their x and z through directly.
 */
package io.lordalix.minecraft.cubic.mixin;

import io.lordalix.minecraft.cubic.CubicLevel;
import io.lordalix.minecraft.cubic.ServerCubeWorld;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** On a cubic server level the structure manager's queries read the generator's structure starts instead.
 */
@Mixin(net.minecraft.class_5138.class)
abstract class CubicStructureManagerMixin {
    /**
     * The level this manager serves. lordalix$cubes checks its type on every call, so nothing
     * about the cubes is cached here.
     */
    @Shadow @Final private net.minecraft.class_1936 field_24404;  // level

    /** The cube generator behind the server level, or null for any non-cubic level. */
    private @Nullable ServerCubeWorld lordalix$cubes() {
        // Both tests must pass: a server level whose CubicLevel.of result is a ServerCubeWorld.
        // Any other cube world, or none, yields null and leaves the query to vanilla.
        return field_24404 instanceof net.minecraft.class_3218 server
                && CubicLevel.of(server) instanceof ServerCubeWorld cubes ? cubes : null;
    }

    /** Every start the generator places in the position's chunk, grouped by structure. */
    @Inject(method = "getAllStructuresAt", at = @At("HEAD"), cancellable = true)
    private void lordalix$allAt(net.minecraft.class_2338 pos,
            CallbackInfoReturnable<Map<net.minecraft.class_3195, LongSet>> result) {
        ServerCubeWorld cubes = lordalix$cubes();
        // Returning without a value lets the vanilla lookup run for non-cubic levels.
        if (cubes == null) return;
        Map<net.minecraft.class_3195, LongSet> found = new HashMap<>();
        // The arithmetic shift floors toward negative infinity, so block x -1 maps to chunk -1 and
        // block x 17 to chunk 1. Only x and z reach the generator, so the position's Y never
        // changes the result.
        for (net.minecraft.class_3449 start : cubes.generator().structureStarts(pos.method_10263() >> 4, pos.method_10260() >> 4)) {
            // Groups by the start's structure and stores its chunk position packed into a long,
            // the same form that lordalix$fill unpacks. The set collapses repeated chunks for one
            // structure.
            found.computeIfAbsent(start.method_16656(), s -> new LongOpenHashSet()).add(start.method_34000().method_8324());
        }
        // An empty map is still returned when the chunk has no starts, so vanilla never answers
        // for a cubic level.
        result.setReturnValue(found);
    }

    /** Whether the generator places any start in the position's chunk. */
    @Inject(method = "hasAnyStructureAt", at = @At("HEAD"), cancellable = true)
    private void lordalix$anyAt(net.minecraft.class_2338 pos, CallbackInfoReturnable<Boolean> result) {
        ServerCubeWorld cubes = lordalix$cubes();
        // Without cubes no value is set and vanilla answers.
        if (cubes != null)
            result.setReturnValue(!cubes.generator().structureStarts(pos.method_10263() >> 4, pos.method_10260() >> 4).isEmpty());
    }

    /** References are chunk positions; resolve each through the generator and pass on the valid starts. */
    @Inject(method = "fillStartsForStructure", at = @At("HEAD"), cancellable = true)
    private void lordalix$fill(net.minecraft.class_3195 structure, LongSet references,
            Consumer<net.minecraft.class_3449> consumer, CallbackInfo info) {
        ServerCubeWorld cubes = lordalix$cubes();
        if (cubes == null) return;
        // Cancelling before the loop keeps vanilla's handling of the references out even when the
        // set is empty; in that case the consumer simply receives nothing.
        info.cancel();
        references.forEach(reference -> {
            // Each packed long is split back into chunk x and z, and the start is looked up afresh
            // from the generator.
            net.minecraft.class_3449 start = cubes.generator().structureStart(structure,
                    net.minecraft.class_1923.method_8325(reference), net.minecraft.class_1923.method_8332(reference));
            // A reference whose chunk has no start for this structure, or whose start fails the
            // validity check, is skipped silently.
            if (start != null && start.method_16657()) consumer.accept(start);
        });
    }

    /** The starts in one chunk whose structure passes the filter. */
    @Inject(method = "startsForStructure(Lnet/minecraft/world/level/ChunkPos;Ljava/util/function/Predicate;)Ljava/util/List;",
            at = @At("HEAD"), cancellable = true)
    private void lordalix$startsInChunk(net.minecraft.class_1923 chunk, Predicate<net.minecraft.class_3195> wanted,
            CallbackInfoReturnable<List<net.minecraft.class_3449>> result) {
        ServerCubeWorld cubes = lordalix$cubes();
        if (cubes == null) return;
        List<net.minecraft.class_3449> found = new ArrayList<>();
        for (net.minecraft.class_3449 start : cubes.generator().structureStarts(chunk.field_9181, chunk.field_9180))
            if (wanted.test(start.method_16656())) found.add(start);
        // The list keeps the generator's order, filtered by the predicate.
        result.setReturnValue(found);
    }

    /** The generator's starts for one structure in one section's chunk column. */
    @Inject(method = "startsForStructure(Lnet/minecraft/core/SectionPos;Lnet/minecraft/world/level/levelgen/structure/Structure;)Ljava/util/List;",
            at = @At("HEAD"), cancellable = true)
    private void lordalix$startsInSection(net.minecraft.class_4076 section, net.minecraft.class_3195 structure,
            CallbackInfoReturnable<List<net.minecraft.class_3449>> result) {
        ServerCubeWorld cubes = lordalix$cubes();
        if (cubes == null) return;
        List<net.minecraft.class_3449> found = new ArrayList<>();
        // Only the section's x and z are passed, so every section in the same column gets the same
        // list.
        for (net.minecraft.class_3449 start : cubes.generator().structureStarts(section.method_18674(), section.method_18687()))
            if (start.method_16656() == structure) found.add(start);
        result.setReturnValue(found);
    }
}
