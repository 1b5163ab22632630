/*
 * Writes a small shader pack, holding only the lines PhotonCompat edits, into a temporary folder,
 * runs build from it into a copy and compares each edited file with its exact expected text. build
 * stages in a sibling shaders.partial folder, leaves the source untouched and marks a finished
 * copy with a .lordalix-compat file; a copy without that file is built again from scratch. A pack
 * whose lines differ from the expected shape makes build throw IllegalStateException and leaves no
 * copy. sharedMemory is checked apart, on sums of shared declarations.
 */
package io.lordalix.minecraft.cubic.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** The edits that let Photon run without compute shaders, on a pack of just the lines they touch. */
class PhotonCompatTest {
    @TempDir Path dir;

    /**
     * The expected fragment copy starts with this include without its \r, the sampler line without
     * its indent and the #ifdef pair, so the #define, the image2D uniform and the const do not
     * appear in that opening.
     */
    static final String SKY_SH = "#include \"/include/spherical_harmonics.glsl\"\r\n#define SAMPLES 4\n"
        + "  uniform sampler2D colortex4;\nuniform image2D colorimg4;\nconst int k = 1;\n#ifdef X\n#endif\nvoid main() {\n}\n";

    /**
     * Returns a new mutable HashMap on each call, so a test can change entries and still take
     * unchanged ones from another call.
     */
    static Map<String, String> pack() {
        return new HashMap<>(Map.of(
            "world0/deferred4.vsh", "vertex\n", "world0/deferred4.fsh", "fragment\n",
            "settings.glsl", "#define SHADOW_COLOR\n  #define CLOUD_SHADOWS \n#define SHADOW_COLOR_X\n",
            "include/lighting/specular_lighting.glsl", "\tvec3 fog_scattering_previous = texture(colortex7, hit_uv_prev).rgb;\n"
                + "\tvec3 reflection = textureLod(colortex5, hit_uv_prev, mip_level).rgb;\n",
            "program/d4_deferred_shading.fsh", "#include \"/include/global.glsl\"\nuniform int a;\n"
                + "void main() {\n\tfloat depth_mc = texelFetch(depthtex1, texel, 0).x;\n}\n",
            "program/c1_blend_layers.fsh", "  vec4 gbuffer_data = texelFetch(colortex16, texel, 0);\n",
            "program/p0_clouds_prep.vsh", "#error Please enable Cloud Shadows\n",
            "program/d4a_generate_sky_sh.csh", SKY_SH,
            "shaders.properties", """
                profile.HIGH = SHADOW_COLOR COLORED_LIGHTS SHADOW_COLOR_X
                profile.LOW=SHADOW_COLOR
                sliders = SHADOW_COLOR
                program.world0/setup.enabled = A
                program.world0/shadowcomp.enabled = A
                program.world-1/setup.enabled = A
                program.world-1/shadowcomp.enabled = A
                program.world1/setup.enabled = A
                program.world1/shadowcomp.enabled = A
                program.world0/deferred4_a.enabled = SH_SKYLIGHT
                screen.lighting = A COLORED_LIGHTS [colored_lights] B
                """));
    }

    /**
     * Writes each entry under dir/name, making parent folders first, and returns that root, so one
     * test can hold several packs side by side.
     */
    Path write(String name, Map<String, String> files) throws IOException {
        Path root = dir.resolve(name);
        for (var file : files.entrySet()) {
            Files.createDirectories(root.resolve(file.getKey()).getParent());
            Files.writeString(root.resolve(file.getKey()), file.getValue());
        }
        return root;
    }

    @Test
    void buildEditsACopyAndMarksItDone() throws IOException {
        // copy is out/abc/shaders, so its staging sibling is out/abc/shaders.partial.
        Path root = write("photon", pack()), copy = dir.resolve("out/abc/shaders");
        // A staging folder left by an interrupted build is cleared first.
        Files.createDirectories(copy.resolveSibling("shaders.partial/world0"));
        Files.writeString(copy.resolveSibling("shaders.partial/world0/deferred4.vsh"), "stale");
        PhotonCompat.build(root, copy);
        assertFalse(Files.exists(copy.resolveSibling("shaders.partial")));
        assertTrue(Files.isRegularFile(copy.resolve(".lordalix-compat")));
        // The source's settings.glsl keeps its text; only the copy is edited.
        assertEquals(pack().get("settings.glsl"), Files.readString(root.resolve("settings.glsl")));
        // Names must match whole: SHADOW_COLOR_X stays, the indented define keeps its indent
        // before //, and the space after CLOUD_SHADOWS is gone.
        assertEquals("//#define SHADOW_COLOR\n  //#define CLOUD_SHADOWS\n#define SHADOW_COLOR_X\n",
            Files.readString(copy.resolve("settings.glsl")));
        // Each of the two lines is wrapped in its own #ifdef, with a constant zero in the first
        // branch.
        assertEquals("#ifdef EARTH_NO_FOG_HISTORY\n\tconst vec3 fog_scattering_previous = vec3(0.0);\n#else\n"
            + "\tvec3 fog_scattering_previous = texture(colortex7, hit_uv_prev).rgb;\n#endif\n"
            + "#ifdef EARTH_DEPTH_FROM_COMBINED\n\tvec3 reflection = vec3(0.0);\n#else\n"
            + "\tvec3 reflection = textureLod(colortex5, hit_uv_prev, mip_level).rgb;\n#endif\n",
            Files.readString(copy.resolve("include/lighting/specular_lighting.glsl")));
        String shading = Files.readString(copy.resolve("program/d4_deferred_shading.fsh"));
        // The defines go right after the first include, and earth_gameDepth is added under
        // EARTH_DEPTH_FROM_COMBINED after the uniform line.
        assertTrue(shading.startsWith("#include \"/include/global.glsl\"\n\n#define EARTH_NO_FOG_HISTORY\n#ifdef LOD_MOD_ACTIVE\n"
            + "#undef ENVIRONMENT_REFLECTIONS\n#define EARTH_DEPTH_FROM_COMBINED\n#endif\nuniform int a;\n"
            + "#ifdef EARTH_DEPTH_FROM_COMBINED\nfloat earth_gameDepth(ivec2 texel, float combined) {\n"), shading);
        // The depth_mc line becomes a choice between earth_gameDepth of depth and the original
        // texelFetch.
        assertTrue(shading.endsWith("#endif\n\nvoid main() {\n#ifdef EARTH_DEPTH_FROM_COMBINED\n"
            + "\tfloat depth_mc = earth_gameDepth(texel, depth);\n#else\n"
            + "\tfloat depth_mc = texelFetch(depthtex1, texel, 0).x;\n#endif\n}\n"), shading);
        // The colortex16 fetch becomes a zero vec4, indent kept.
        assertEquals("  vec4 gbuffer_data = vec4(0.0);\n", Files.readString(copy.resolve("program/c1_blend_layers.fsh")));
        // The #error file is reduced to one comment line.
        assertEquals("// (disabled without Cloud Shadows)\n", Files.readString(copy.resolve("program/p0_clouds_prep.vsh")));
        // profile.HIGH marks SHADOW_COLOR and COLORED_LIGHTS with !, while profile.LOW and sliders
        // keep theirs; the six setup and shadowcomp lines and deferred4_a turn false, two lines
        // are appended, and both the option and its [colored_lights] screen entry become <empty>.
        assertEquals("""
            profile.HIGH = !SHADOW_COLOR !COLORED_LIGHTS SHADOW_COLOR_X
            profile.LOW=SHADOW_COLOR
            sliders = SHADOW_COLOR
            program.world0/setup.enabled = false
            program.world0/shadowcomp.enabled = false
            program.world-1/setup.enabled = false
            program.world-1/shadowcomp.enabled = false
            program.world1/setup.enabled = false
            program.world1/shadowcomp.enabled = false
            program.world0/deferred4_a.enabled = false
            program.world0/deferred4.enabled = SH_SKYLIGHT
            program.world0/prepare.enabled = CLOUD_SHADOWS
            screen.lighting = A <empty> <empty> B
            """, Files.readString(copy.resolve("shaders.properties")));
        // The old deferred4 runs as deferred5; deferred4 builds the sky light in a fragment pass.
        assertEquals("vertex\n", Files.readString(copy.resolve("world0/deferred5.vsh")));
        assertEquals("fragment\n", Files.readString(copy.resolve("world0/deferred5.fsh")));
        // deferred4.fsh defines fsh and includes earth_sky_sh.fsh, the new file made from the
        // compute source.
        assertTrue(Files.readString(copy.resolve("world0/deferred4.fsh"))
            .contains("#define fsh\n#include \"/program/earth_sky_sh.fsh\"\n"));
        assertTrue(Files.readString(copy.resolve("program/earth_sky_sh.fsh")).startsWith(
            "#include \"/include/spherical_harmonics.glsl\"\nuniform sampler2D colortex4;\n#ifdef X\n#endif\n\n"));
    }

    @Test
    void aPackOfAnotherShapeIsLeftAlone() throws IOException {
        Path copy = dir.resolve("out/shaders");
        Map<String, String> changed = pack();
        // Each step breaks the pack one way and restores the last: a settings file missing a
        // define, a blend line appearing twice, a deferred5.fsh already present, and a sky source
        // whose include was renamed.
        changed.put("settings.glsl", "#define SHADOW_COLOR\n");
        assertThrows(IllegalStateException.class, () -> PhotonCompat.build(write("one", changed), copy));
        changed.put("settings.glsl", pack().get("settings.glsl"));
        changed.put("program/c1_blend_layers.fsh", pack().get("program/c1_blend_layers.fsh").repeat(2));
        assertThrows(IllegalStateException.class, () -> PhotonCompat.build(write("two", changed), copy));
        changed.put("program/c1_blend_layers.fsh", pack().get("program/c1_blend_layers.fsh"));
        changed.put("world0/deferred5.fsh", "");
        assertThrows(IllegalStateException.class, () -> PhotonCompat.build(write("three", changed), copy));
        changed.remove("world0/deferred5.fsh");
        changed.put("program/d4a_generate_sky_sh.csh", SKY_SH.replace("spherical_harmonics", "sky"));
        assertThrows(IllegalStateException.class, () -> PhotonCompat.build(write("four", changed), copy));
        // No failing build may leave the copy behind.
        assertFalse(Files.exists(copy));
        // A copy without its marker is incomplete and is built again.
        Files.createDirectories(copy);
        Files.writeString(copy.resolve("junk"), "");
        PhotonCompat.build(write("five", pack()), copy);
        assertFalse(Files.exists(copy.resolve("junk")));
    }

    @Test
    void sharedMemoryIsTheLargestFilesSum() throws IOException {
        Path root = write("shared", Map.of(
            "a.csh", "shared vec3 a[8][4];\n  shared float b;\nshared mat3 m[2];\nvoid f() { shared int no; }\n",
            "b.csh", "shared vec4 c[30];\nvolatile shared vec4 d[1000];\n", "c.glsl", "shared vec4 e[10000];\n"));
        // Only shared lines outside a function count, with vec3 taking 16 bytes: a.csh gives 8 * 4
        // * 16 = 512, 4 and two mat3 of three 16-byte columns, 96, so 612; b.csh gives 30 * 16 =
        // 480 without its volatile line, c.glsl is not a .csh and is skipped, and the largest sum,
        // 612, wins.
        assertEquals(512 + 4 + 96, PhotonCompat.sharedMemory(root));
    }
}
