package io.lordalix.minecraft.cubic.client;

import io.lordalix.minecraft.LordaLixMod;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.zip.ZipFile;

import javax.annotation.Nullable;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.gl.framebuffer.GlFramebuffer;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.pipeline.transform.PatchShaderType;
import net.irisshaders.iris.pipeline.transform.TransformPatcher;
import net.irisshaders.iris.shaderpack.loading.ProgramId;
import net.irisshaders.iris.shaderpack.programs.ProgramSet;

/**
 * Drawing far terrain with the loaded shader pack's Distant Horizons program.
 *
 * <p>A pack that ships a {@code dh_terrain} program and no {@code voxy_opaque} program has its
 * {@code dh_terrain} program patched and used for far terrain; otherwise far terrain keeps its
 * plain colors.
 */
public final class FarDhPack {
    // Setting the system property lordalix.far.dhPacks to false keeps far terrain on plain colors
    static final boolean ENABLED = !"false".equals(System.getProperty("lordalix.far.dhPacks"));

    /**
     * Each program set's far pass, built once and forgotten with the set.
     */
    private static final Map<ProgramSet, Optional<FarShaders.PackPatch>> PATCHES = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * The color render targets for each pipeline's far pass, created when first asked for and
     * forgotten with the pipeline.
     */
    private static final Map<Object, Optional<GlFramebuffer>> TARGETS = new WeakHashMap<>();

    private static @Nullable String noted; // the pack the decision was last logged for

    private FarDhPack() {
    }

    /**
     * Whether the loaded pack is drawn with its Distant Horizons program.
     */
    static boolean wanted() {
        if (!ENABLED) return false;
        try {
            // With no shader pack selected, there is nothing to use.
            var name = Iris.getIrisConfig().getShaderPackName().orElse(null);
            if (name == null) return false;
            var root = Iris.getShaderpacksDirectory().resolve(name);

            boolean dh, voxy;
            if (Files.isDirectory(root)) {
                // Only file names are compared, at any depth up to six below the pack's root.
                try (var files = Files.walk(root, 6)) {
                    var names = new HashSet<String>();
                    files.forEach(p -> names.add(p.getFileName().toString()));
                    dh = names.contains("dh_terrain.fsh");
                    voxy = names.contains("voxy_opaque.glsl");
                }
            } else if (Files.isRegularFile(root)) {
                try (var archive = new ZipFile(root.toFile())) {
                    // An entry matches by its whole path or its last path part:
                    // "shaders/dh_terrain.fsh" matches, but "shaders/xdh_terrain.fsh" does not.
                    dh = archive.stream().anyMatch(e -> named(e.getName(), "dh_terrain.fsh"));
                    voxy = archive.stream().anyMatch(e -> named(e.getName(), "voxy_opaque.glsl"));
                }
            } else return false;

            var wanted = dh && !voxy;
            // Logged only when the pack changes. noted is cleared when the pack isn't used, so
            // switching back logs again.
            if (wanted && !name.equals(noted))
                LordaLixMod.LOGGER.info("Shader pack {} supports Distant Horizons and not Voxy; far terrain is drawn with its Distant Horizons program", name);
            noted = wanted ? name : null;
            return wanted;
        } catch (IOException | RuntimeException failure) {
            LordaLixMod.LOGGER.warn("Could not look for the shader pack's Distant Horizons program", failure);
            return false;
        }
    }

    private static boolean named(String entry, String file) {
        return entry.equals(file) || entry.endsWith("/" + file);
    }

    /**
     * The pack's far pass, or null when far terrain keeps plain colors: the pack has no such
     * program, or it could not be built (warned about once, then cached).
     */
    static @Nullable FarShaders.PackPatch patch(ProgramSet programs) {
        // Failures are cached as empty, so each set is built and warned about once. The
        // synchronized map runs build under its own lock.
        return PATCHES.computeIfAbsent(programs, FarDhPack::build).orElse(null);
    }

    private static Optional<FarShaders.PackPatch> build(ProgramSet programs) {
        try {
            var source = programs.get(ProgramId.DhTerrain).orElse(null);
            // A pack without the program is cached as empty too.
            if (source == null) return Optional.empty();
            // Far terrain draws with vertex and fragment stages only
            if (source.getGeometrySource().isPresent() || source.getTessControlSource().isPresent() || source.getTessEvalSource().isPresent()) {
                LordaLixMod.LOGGER.warn("The shader pack's Distant Horizons program has geometry or tessellation shaders, which far terrain can't run; using plain colors");
                return Optional.empty();
            }

            // Patched the way Iris patches a Distant Horizons terrain program
            var patched = TransformPatcher.patchDHTerrain(source.getName()+" (far terrain)", source.getVertexSource().orElseThrow(),
                    null, null, null, source.getFragmentSource().orElseThrow(), programs.getPackDirectives().getTextureMap());
            // A program with no draw buffers gets no patch.
            int outputs = source.getDirectives().getDrawBuffers().length;
            var patch = outputs == 0 ? null : FarShaders.dhPatch(patched.get(PatchShaderType.VERTEX), patched.get(PatchShaderType.FRAGMENT), outputs);
            if (patch == null)
                LordaLixMod.LOGGER.warn("The shader pack's Distant Horizons program is not in a form far terrain can use; using plain colors");
            return Optional.ofNullable(patch);
        } catch (RuntimeException failure) {
            LordaLixMod.LOGGER.warn("Could not read the shader pack's Distant Horizons program for far terrain; using plain colors", failure);
            return Optional.empty();
        }
    }

    /**
     * Writes a patch off, so every program set holding it falls back to plain colors.
     */
    static void failed(FarShaders.PackPatch patch) {
        synchronized (PATCHES) {
            // Matched by identity. The emptied entries stay in the map, so patch returns null for
            // those sets without building again.
            PATCHES.replaceAll((programs, held) -> held.isPresent() && held.get() == patch ? Optional.empty() : held);
        }
    }

    /**
     * The color textures to draw the far pass into: the running pipeline's Distant Horizons
     * framebuffer, one texture per output of the current patch. Null when no pack's far pass is
     * in play.
     */
    @Nullable
    static int[] targets() {
        var pipeline = Iris.getPipelineManager().getPipelineNullable();
        if (pipeline instanceof IrisRenderingPipeline rendering) {
            // One lookup per pipeline. A failure is cached as empty and is not retried for that
            // pipeline.
            var target = TARGETS.computeIfAbsent(rendering, key -> {
                try {
                    // The pack's program set for the current dimension.
                    var programs = Iris.getCurrentPack().map(pack -> pack.getProgramSet(Iris.getCurrentDimension())).orElse(null);
                    var source = programs == null ? null : programs.get(ProgramId.DhTerrain).orElse(null);
                    return source == null ? Optional.<GlFramebuffer>empty()
                            : Optional.of(rendering.createDHFramebuffer(source, false));
                } catch (RuntimeException failure) {
                    LordaLixMod.LOGGER.warn("Could not find the shader pack's targets for its Distant Horizons program", failure);
                    return Optional.<GlFramebuffer>empty();
                }
            }).orElse(null);
            var patch = FarPackPatch.current();
            // Even with a framebuffer, targets are given only while the current patch is a Distant
            // Horizons one.
            if (target == null || patch == null || !patch.dh()) return null;
            var drawn = new int[patch.outputs()];
            // Output i draws into color attachment i.
            for (int i = 0; i < drawn.length; i++) drawn[i] = target.getColorAttachment(i);
            return drawn;
        }
        return null;
    }
}
