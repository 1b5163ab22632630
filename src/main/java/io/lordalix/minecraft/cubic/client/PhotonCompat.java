package io.lordalix.minecraft.cubic.client;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.class_310;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL32C;
import org.lwjgl.opengl.GLCapabilities;
import org.slf4j.Logger;

/**
 * Adapts the Photon shader pack to OpenGL drivers that lack compute shaders, offer only 16 texture units, or
 * have less compute shared memory than Photon declares.
 *
 * <p>When needed, the pack is copied into the game directory and edited: colored shadows, cloud shadows and
 * colored lights are switched off, the setup and shadowcomp passes are disabled, and the compute pass that builds
 * the sky light harmonics is replaced by a fragment pass.</p>
 */
public final class PhotonCompat {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Part of the copy's fingerprint, so a changed set of edits builds a new copy.
     */
    private static final int VERSION = 4;

    /** "on" always adapts, "off" never does, anything else decides from the driver. */
    private static final String MODE = System.getProperty("lordalix.photon.compat", "auto");

    private PhotonCompat() {}

    /**
     * A shader directory mended to run on this driver, or the directory itself when it needs nothing.
     *
     * @param root The pack's own shader directory.
     * @return The directory to actually load.
     */
    public static Path adapt(final Path root) {
        // Any read, write or move failure, a pack whose text no longer matches an edit, or no
        // current OpenGL context ends here, and the pack then loads unmodified.
        try {
            // Non-Photon packs return before any driver query or file scan.
            if (!isPhoton(root) || !needed(root)) {
                return root;
            }

            // Keyed by what the copy was made from as well as by the version.
            final Path copy = class_310.method_1551().field_1697.toPath()
                .resolve("lordalix").resolve("photon-compat")
                .resolve(fingerprint(root)).resolve("shaders");

            // The marker is written into staging last, just before the move, so a copy without it
            // is incomplete and gets rebuilt.
            if (!Files.isRegularFile(copy.resolve(DONE))) {
                build(root, copy);
            }

            LOGGER.info("Running Photon with the edits this OpenGL driver needs, from {}", copy);

            return copy;
        } catch (final IOException | UncheckedIOException | IllegalStateException failure) {
            LOGGER.warn("Could not adapt Photon to this OpenGL driver; loading it as it is", failure);

            return root;
        }
    }

    /**
     * The pack is recognised by two files the edits depend on.
     */
    private static boolean isPhoton(final Path root) {
        return Files.isRegularFile(root.resolve("world0/deferred4_a.csh"))
            && Files.isRegularFile(root.resolve("program/d4_deferred_shading.fsh"));
    }

    /**
     * Whether a mended copy is needed: forced by {@link #MODE}, otherwise when the driver has no compute shaders,
     * at most 16 texture image units, or less compute shared memory than the pack declares.
     */
    private static boolean needed(final Path root) throws IOException {
        // The property is compared exactly, so "ON" or "Off" behaves like auto.
        if (MODE.equals("on")) return true;
        if (MODE.equals("off")) return false;

        // In LWJGL this throws IllegalStateException when no context is current on this thread,
        // which adapt catches. Fewer than 17 units means 16 or fewer, and the shared memory scan
        // runs only when compute shaders exist.
        final GLCapabilities caps = GL.getCapabilities();
        final boolean compute = caps.OpenGL43 || caps.GL_ARB_compute_shader;
        // 33378 is GL_MAX_COMPUTE_SHARED_MEMORY_SIZE, only asked when compute shaders exist.
        return !compute || GL11C.glGetInteger(GL32C.GL_MAX_TEXTURE_IMAGE_UNITS) < 17
            || sharedMemory(root) > GL11C.glGetInteger(33378);
    }

    /**
     * Group 1 is the type and group 2 the array suffixes, so "shared vec3 a[8][4];" gives "vec3"
     * and "[8][4]". Only one plain declaration per line counts; a line with extra qualifiers is
     * not counted.
     */
    private static final Pattern SHARED = Pattern.compile("(?m)^[ \\t]*shared[ \\t]+(\\w+)[ \\t]+\\w+((?:[ \\t]*\\[[ \\t]*\\d+[ \\t]*\\])*)[ \\t]*;");

    private static final Pattern LENGTH = Pattern.compile("\\d+");

    /**
     * The most shared memory any one compute shader file of the pack declares.
     *
     * <p>Each {@code shared} variable costs its type's size times its array lengths, summed per file.</p>
     *
     * @param root The pack's shader directory.
     * @return The footprint in bytes.
     */
    static long sharedMemory(final Path root) throws IOException {
        long most = 0;

        for (final Path file : files(root)) {
            // Only .csh files count, so a pack without them scores 0 and never exceeds the driver
            // limit.
            if (!file.getFileName().toString().endsWith(".csh")) continue;

            final Matcher declaration = SHARED.matcher(Files.readString(file));
            long bytes = 0;

            while (declaration.find()) {
                final long elementBytes = switch (declaration.group(1)) {
                    case "float", "int", "uint", "bool" -> 4;
                    case "vec2", "ivec2", "uvec2" -> 8;
                    case "mat2" -> 16; // two columns, each vec2-aligned
                    case "mat3" -> 48; // three columns, each aligned to vec4's slot
                    case "mat4" -> 64;
                    default -> 16; // vec3, vec4 and anything else
                };
                long declarationBytes = elementBytes;

                // Each bracketed length multiplies the element size: "shared vec3 a[8][4];" costs
                // 16 × 8 × 4 = 512 bytes. Without brackets the element size alone is counted.
                final Matcher length = LENGTH.matcher(declaration.group(2));
                while (length.find()) {
                    declarationBytes *= Long.parseLong(length.group());
                }

                bytes += declarationBytes;
            }

            // Files are compared, not added; the limit is checked against the largest single file.
            most = Math.max(most, bytes);
        }

        return most;
    }

    /**
     * Hashes every file on every call, so any change to the pack leads to a fresh copy.
     */
    private static String fingerprint(final Path root) throws IOException {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The version goes in first, so raising VERSION changes every fingerprint.
            digest.update(("v" + VERSION).getBytes(StandardCharsets.UTF_8));

            for (final Path file : files(root)) {
                // The relative path is hashed with the bytes, so moving or renaming a file also
                // yields a new copy.
                digest.update(root.relativize(file).toString().getBytes(StandardCharsets.UTF_8));
                digest.update(Files.readAllBytes(file));
            }

            // The first 8 bytes give a 16-character hex directory name.
            return HexFormat.of().formatHex(digest.digest(), 0, 8);
        } catch (final NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static List<Path> files(final Path root) throws IOException {
        try (final Stream<Path> walk = Files.walk(root)) {
            // Sorted so that the digest and the copy order don't depend on walk order.
            return walk.filter(Files::isRegularFile).sorted().toList();
        }
    }

    /**
     * Copies the pack into a staging directory, edits it, and moves it into place.
     *
     * @param root The pack's shader directory.
     * @param copy Where to build the mended copy.
     * @throws IOException when a file can't be read, written or moved.
     */
    static void build(
        final Path root,
        final Path copy
    ) throws IOException {
        // A staging directory left by an interrupted build is cleared first, because Files.copy
        // below does not overwrite.
        final Path staging = copy.resolveSibling("shaders.partial");
        deleteTree(staging);

        for (final Path file : files(root)) {
            // Resolving the relative path as a string lets root sit on a different file system,
            // such as a zip, from staging; resolving a foreign Path would throw
            // ProviderMismatchException.
            final Path target = staging.resolve(root.relativize(file).toString());
            Files.createDirectories(target.getParent());
            Files.copy(file, target);
        }

        // Both defines must be present exactly once each; any other count throws and the whole
        // build is abandoned.
        edit(staging, "settings.glsl", text -> replace(text,
            "(?m)^([ \\t]*)#define (SHADOW_COLOR|CLOUD_SHADOWS)[ \\t]*$", "$1//#define $2", 2));

        // These guards only take effect where deferredShading defines the macros; other files that
        // include this one keep the original lines.
        edit(staging, "include/lighting/specular_lighting.glsl", text -> replace(text,
            "(?m)^([ \\t]*)(vec3 fog_scattering_previous = texture\\(colortex7, hit_uv_prev\\)\\.rgb;)[ \\t]*$",
            "#ifdef EARTH_NO_FOG_HISTORY\n$1const vec3 fog_scattering_previous = vec3(0.0);\n#else\n"
            + "$1$2\n#endif", 1));
        edit(staging, "include/lighting/specular_lighting.glsl", text -> replace(text,
            "(?m)^([ \\t]*)(vec3 reflection = textureLod\\(colortex5, hit_uv_prev, mip_level\\)\\.rgb;)[ \\t]*$",
            "#ifdef EARTH_DEPTH_FROM_COMBINED\n$1vec3 reflection = vec3(0.0);\n#else\n$1$2\n#endif", 1));
        edit(staging, "program/d4_deferred_shading.fsh", PhotonCompat::deferredShading);

        edit(staging, "program/c1_blend_layers.fsh", text -> replace(text,
            "(?m)^([ \\t]*)vec4 gbuffer_data = texelFetch\\(colortex16, texel, 0\\);[ \\t]*$",
            "$1vec4 gbuffer_data = vec4(0.0);", 1));

        // Exactly one #error line mentioning Cloud Shadows becomes a comment.
        edit(staging, "program/p0_clouds_prep.vsh", text -> replace(text,
            "(?m)^#error .*Cloud Shadows.*$", "// (disabled without Cloud Shadows)", 1));

        edit(staging, "shaders.properties", PhotonCompat::properties);

        // The original deferred4 moves to deferred5, and the fragment sky light pass takes its place.
        final Path world = staging.resolve("world0");
        // The check runs before each move. A throw leaves only staging changed, and adapt falls
        // back to the original pack.
        for (final String stage : new String[] { "vsh", "fsh" }) {
            if (Files.exists(world.resolve("deferred5." + stage))) {
                throw new IllegalStateException("this Photon already uses deferred5");
            }

            Files.move(world.resolve("deferred4." + stage), world.resolve("deferred5." + stage));
            // Each stub defines its stage name as a macro, e.g. "fsh", and includes the matching
            // earth_sky_sh file written below.
            Files.writeString(world.resolve("deferred4." + stage), """
                #version 400 compatibility
                #define WORLD_OVERWORLD
                #define %s
                #include "/program/earth_sky_sh.%s"
                """.formatted(stage, stage));
        }
        // Maps vertex xy from 0..1 to -1..1 clip space.
        Files.writeString(staging.resolve("program/earth_sky_sh.vsh"), """
            #include "/include/global.glsl"

            void main() {
                gl_Position = vec4(gl_Vertex.xy * 2.0 - 1.0, 0.0, 1.0);
            }
            """);
        // The fragment pass reuses the compute pass's declarations.
        final String compute = Files.readString(staging.resolve("program/d4a_generate_sky_sh.csh"));
        // The harmonics come from 16 rings × 16 segments over the upper hemisphere, each cell
        // weighted 2π/256 ≈ 0.0245 sr. Rows 2 to 10 get the nine coefficients and row 11 the
        // upward irradiance.
        Files.writeString(staging.resolve("program/earth_sky_sh.fsh"),
            skyShDeclarations(compute) + SKY_SH_MAIN);

        // Written last, so its presence in the moved copy means every edit succeeded.
        Files.writeString(staging.resolve(DONE), "Photon adapted by Earth Platform for an OpenGL driver"
            + " without compute shaders or with 16 texture units\n");

        // An incomplete copy without the marker is removed, because Files.move fails when the
        // target exists.
        deleteTree(copy);
        Files.createDirectories(copy.getParent());
        Files.move(staging, copy);
    }

    /**
     * Edits Photon's deferred shading pass.
     *
     * <p>Turns off the fog history, and with an LOD mod turns off environment reflections and derives the game's
     * own depth from the combined depth buffer.</p>
     *
     * @param text Photon's shader text.
     * @return The edited shader text.
     */
    private static String deferredShading(final String text) {
        // The macros go right after global.glsl, so anything included later in the file sees them.
        // Exactly one such include is expected.
        String out = replace(text, "(#include \"/include/global.glsl\"\\n)",
            Matcher.quoteReplacement("#include \"/include/global.glsl\"\n\n"
                + "#define EARTH_NO_FOG_HISTORY\n"
                + "#ifdef LOD_MOD_ACTIVE\n"
                + "#undef ENVIRONMENT_REFLECTIONS\n"
                + "#define EARTH_DEPTH_FROM_COMBINED\n"
                + "#endif\n"),
            1);

        out = replace(out,
            "(?m)^([ \\t]*)(float depth_mc = texelFetch\\(depthtex1, texel, 0\\)\\.x;)[ \\t]*$",
            "#ifdef EARTH_DEPTH_FROM_COMBINED\n$1float depth_mc = earth_gameDepth(texel, depth);\n#else\n"
            + "$1$2\n#endif",
            1);

        // The helper is inserted just before main. Results: 0 when combined ≤ 0; with no LOD depth
        // (lod ≥ 1), 1 for combined sky and 0.9 otherwise; 1 for combined sky; otherwise 1 only if
        // the reprojected LOD depth is within 4e-7 of combined, else 0.9.
        return replace(out, "(?m)^void main\\(\\) \\{$",
            Matcher.quoteReplacement("#ifdef EARTH_DEPTH_FROM_COMBINED\n"
                + "float earth_gameDepth(ivec2 texel, float combined) {\n"
                + "    if (combined <= 0.0) return 0.0;\n"
                + "    float lod = texelFetch(lod_depth_tex, texel, 0).x;\n"
                + "    if (lod >= 1.0) return combined >= 1.0 ? 1.0 : 0.9;\n"
                + "    if (combined >= 1.0) return 1.0;\n"
                + "    float reprojected = view_to_screen_space_depth(combined_projection_matrix,\n"
                + "        screen_to_view_space_depth(lod_projection_matrix_inverse, lod));\n"
                + "    return abs(reprojected - combined) <= 4e-7 ? 1.0 : 0.9;\n"
                + "}\n"
                + "#endif\n\nvoid main() {"),
            1);
    }

    /**
     * Edits Photon's {@code shaders.properties}.
     *
     * <p>Takes SHADOW_COLOR and COLORED_LIGHTS out of the profiles and the lighting screen, disables the setup,
     * shadowcomp and compute sky light passes, and enables the replacement sky light pass and the cloud
     * preparation pass under their options.</p>
     *
     * @param text Photon's properties file.
     * @return The edited properties file.
     */
    private static String properties(final String text) {
        // Tokens preceded by whitespace get "!", e.g. "profile.HIGH = SHADOW_COLOR" becomes
        // "profile.HIGH = !SHADOW_COLOR". A token directly after "=" is not changed, and no match
        // count is enforced here.
        final String profiles = replaceEach(text, "(?m)^profile\\.\\w+\\s*=.*$",
            line -> line.replaceAll("(?<=\\s)(SHADOW_COLOR|COLORED_LIGHTS)(?=\\s|$)", "!$1"));
        // Exactly six setup and shadowcomp enable lines are expected across all world folders.
        String out = replace(profiles, "(?m)^(program\\.world-?\\d+/(?:setup|shadowcomp)\\.enabled\\s*=).*$",
            "$1 false", 6);
        // The compute pass line turns into three lines; deferred4, now the fragment sky pass, runs
        // under SH_SKYLIGHT.
        out = replace(out, "(?m)^(program\\.world0/deferred4_a\\.enabled\\s*=).*$",
            "$1 false\n"
            + "program.world0/deferred4.enabled = SH_SKYLIGHT\n"
            + "program.world0/prepare.enabled = CLOUD_SHADOWS", 1);
        // Two <empty> slots replace the option and its sub-screen link, so the screen keeps its
        // slot count.
        return replace(out, "(?m)^(screen\\.lighting\\s*=.*?)COLORED_LIGHTS \\[colored_lights\\]", "$1<empty> <empty>", 1);
    }

    private static void edit(
        final Path root,
        final String name,
        final UnaryOperator<String> change
    ) throws IOException {
        final Path file = root.resolve(name);
        // Read and written as UTF-8; a file that isn't valid UTF-8 throws an IOException, and the
        // pack then loads unmodified.
        Files.writeString(file, change.apply(Files.readString(file)));
    }

    static String replace(
        final String text,
        final String regex,
        final String replacement,
        final int expected
    ) {
        // Counting first makes a missing or duplicated match throw instead of editing a pack whose
        // shape changed. replaceAll resets the matcher, so the counting pass doesn't skip
        // anything.
        final Matcher matcher = Pattern.compile(regex).matcher(text);
        int found = 0;
        while (matcher.find()) found++;

        if (found != expected) {
            throw new IllegalStateException("expected " + expected + " of " + regex + ", found " + found);
        }

        return matcher.replaceAll(replacement);
    }

    private static String replaceEach(
        final String text,
        final String regex,
        final UnaryOperator<String> change
    ) {
        // Quoted so that "$" or "\" in the changed line stays literal.
        return Pattern.compile(regex).matcher(text).replaceAll(
            match -> Matcher.quoteReplacement(change.apply(match.group())));
    }

    private static void deleteTree(final Path path) throws IOException {
        // A missing path is not an error.
        if (!Files.exists(path)) return;

        try (final Stream<Path> walk = Files.walk(path)) {
            // Reverse order deletes children before their directories. The list is collected
            // before any deletion.
            for (final Path each : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(each);
            }
        }
    }

    private static final String DONE = ".lordalix-compat";

    /**
     * The declarations the fragment sky light pass takes from the compute pass.
     *
     * <p>Keeps the non-image uniforms and the preprocessor lines that come before the compute pass's
     * {@code main()}.</p>
     *
     * @param compute The sky light compute shader's text.
     * @return The declarations, one per line.
     */
    static String skyShDeclarations(final String compute) {
        // Only text before the first "void main(" is scanned.
        final int main = compute.indexOf("void main(");
        if (main < 0) throw new IllegalStateException("no main() in the sky light pass");

        final StringBuilder out = new StringBuilder();
        // strip() also removes a trailing "\r" from CRLF lines.
        for (final String line : compute.substring(0, main).split("\n")) {
            final String trimmed = line.strip();
            // Uniforms mentioning "image" are dropped, and so are #define lines, constants and
            // functions.
            final boolean uniform = trimmed.startsWith("uniform ") && !trimmed.contains("image");
            final boolean preprocessor = trimmed.matches("#(include|if|ifdef|ifndef|elif|else|endif)\\b.*");
            if (uniform || preprocessor) out.append(trimmed).append('\n');
        }

        final String declarations = out.toString();
        // The fragment main samples colortex4 and calls the harmonics functions, so a pack without
        // them throws here.
        if (!declarations.contains("sampler2D colortex4;")) {
            throw new IllegalStateException("the sky light pass doesn't read colortex4");
        }
        if (!declarations.contains("spherical_harmonics")) {
            throw new IllegalStateException("the sky light pass doesn't include the harmonics");
        }
        return declarations;
    }

    /**
     * The fragment pass that rebuilds the sky light harmonics, writing them to column 191, rows 2 to 11 of
     * colortex4 and passing every other texel through.
     */
    private static final String SKY_SH_MAIN = """

        layout(location = 0) out vec4 result;

        /* RENDERTARGETS: 4 */

        const int earth_rings = 16;
        const int earth_segments = 16;

        void earth_basis(vec3 dir, out float basis[9]) {
        #ifdef MC_GL_RENDERER_INTEL
            mat3 grid = sh_coeff_order_2(dir);
            for (int k = 0; k < 9; ++k) basis[k] = grid[k / 3][k % 3];
        #else
            basis = sh_coeff_order_2(dir);
        #endif
        }

        vec3 earth_irradiance_up(vec3 sky[9]) {
            const vec3 up = vec3(0.0, 1.0, 0.0);
        #ifdef MC_GL_RENDERER_INTEL
            sh3 grouped;
            grouped.f1 = mat3(sky[0], sky[1], sky[2]);
            grouped.f2 = mat3(sky[3], sky[4], sky[5]);
            grouped.f3 = mat3(sky[6], sky[7], sky[8]);
            return sh_evaluate_irradiance(grouped, up, 1.0);
        #else
            return sh_evaluate_irradiance(sky, up, 1.0);
        #endif
        }

        void main() {
            ivec2 texel = ivec2(gl_FragCoord.xy);
            if (texel.x != 191 || texel.y < 2 || texel.y > 11) {
                result = texelFetch(colortex4, texel, 0);
                return;
            }

            // Each cell's share of the hemisphere's 2 pi steradians, and the sky map's brightness scale.
            float cell = tau / float(earth_rings * earth_segments) * get_skylight_boost();
            vec3 sky[9] = vec3[9](vec3(0.0), vec3(0.0), vec3(0.0), vec3(0.0), vec3(0.0), vec3(0.0), vec3(0.0), vec3(0.0), vec3(0.0));
            for (int ring = 0; ring < earth_rings; ++ring) {
                float height = (float(ring) + 0.5) / float(earth_rings);
                float across = sqrt(1.0 - height * height);
                for (int segment = 0; segment < earth_segments; ++segment) {
                    float azimuth = tau * (float(segment) + 0.5) / float(earth_segments);
                    vec3 dir = vec3(across * cos(azimuth), height, across * sin(azimuth));
                    vec3 light = texture(colortex4, project_sky(dir)).rgb * cell;
                    float basis[9];
                    earth_basis(dir, basis);
                    for (int k = 0; k < 9; ++k) sky[k] += light * basis[k];
                }
            }

            result = vec4(texel.y < 11 ? sky[texel.y - 2] : earth_irradiance_up(sky), 0.0);
        }
        """;
}
