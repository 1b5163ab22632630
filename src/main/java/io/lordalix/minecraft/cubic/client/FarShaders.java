/*
 * Builds GLSL source text for drawing far terrain, both as a standalone program (VERTEX with
 * FRAGMENT) and spliced around a shader pack's own far-terrain code. Pack settings text is scanned
 * with regular expressions for uniform and sampler lists and for a braced TAA offset body. A
 * pack's fragment code is scanned for output locations, so far terrain's face-depth output lands
 * on a location the pack leaves free. The pack* and dh* methods join a version header, the pack's
 * #extension lines, feature defines, shared GLSL pieces and the pack's body in a fixed order,
 * renaming mains where both sides define one. The GLSL pieces are static strings built from one
 * another at class load, so their declaration order matters.
 */
package io.lordalix.minecraft.cubic.client;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * Assembles the GLSL far terrain draws with: its own shaders, and those wrapped around a
 * shader pack's far-terrain support.
 */
final class FarShaders {
    /**
     * Holds only static members and is never instantiated.
     */
    private FarShaders() {
    }

    /**
     * A shader pack's code around its far-terrain support, and where far terrain's face depth goes.
     *
     * @param fragment          the pack's fragment shader code
     * @param taaOffset         the pack's TAA jitter code, or {@code null} for none
     * @param faceDepthLocation the output location the face depth is written to
     * @param uniforms          the uniforms the pack's far-terrain support reads
     * @param samplers          the samplers that support reads, with their types
     * @param vertex            the pack's DH vertex shader, or {@code null} when not wrapping DH shaders
     * @param outputs           the program's fragment outputs
     */
    record PackPatch(String fragment, @Nullable String taaOffset, int faceDepthLocation,
                     List<String> uniforms, Map<String, String> samplers, @Nullable String vertex,
                     int outputs) {

        /**
         * A patch listing no uniforms or samplers.
         */
        PackPatch(String fragment, @Nullable String taaOffset) {
            // Delegates with empty uniform and sampler collections, so the face depth still goes
            // to the first location the fragment code leaves free.
            this(fragment, taaOffset, List.of(), Map.of());
        }

        /**
         * A patch without a vertex shader, its face depth placed clear of the fragment's outputs.
         */
        PackPatch(String fragment, @Nullable String taaOffset, List<String> uniforms, Map<String, String> samplers) {
            // Works out the face depth location from the fragment code itself, and leaves vertex
            // null and outputs 0, so dh() is false for every patch built this way.
            this(fragment, taaOffset, FarShaders.faceDepthLocation(fragment), uniforms, samplers, null, 0);
        }

        /**
         * Whether this patch wraps a pack's DH shaders.
         */
        boolean dh() {
            // True for patches dhPatch builds, which carry the pack's wrapped vertex code; the
            // shorter constructors leave it null.
            return this.vertex != null;
        }
    }

    // The lists in a pack's settings.
    private static final Pattern UNIFORM_LIST = Pattern.compile("\"uniforms\"\\s*:\\s*\\[([^\\]]*)\\]");
    /**
     * Captures either a bracketed list or a braced map after "samplers"; the body ends at the
     * first closing bracket or brace, so it holds no nested ones. Its first character tells
     * voxySamplers which form it got.
     */
    private static final Pattern SAMPLER_LIST = Pattern.compile("\"samplers\"\\s*:\\s*(\\[[^\\]]*\\]|\\{[^}]*\\})");
    /**
     * Only identifier-shaped quoted names match, so quoted entries with other characters in them
     * are passed over and never reach the generated GLSL.
     */
    private static final Pattern QUOTED = Pattern.compile("\"([A-Za-z_][A-Za-z0-9_]*)\"");
    /**
     * One map entry: group 1 is the sampler name, group 2 its type, and group 2 is absent when the
     * value is the literal null.
     */
    private static final Pattern SAMPLER_ENTRY = Pattern.compile(
            "\"([A-Za-z_][A-Za-z0-9_]*)\"\\s*:\\s*(?:\"([A-Za-z_][A-Za-z0-9_]*)\"|null)");

    // The face depth output as the shader sources declare it; moved when location 1 is taken.
    private static final String FACE_DEPTH_OUTPUT = "layout(location = 1) out float earth_faceDepth;";

    /**
     * The uniforms a pack's settings list, each once.
     */
    static List<String> voxyUniforms(@Nullable String settings) {
        // No settings at all gives the same empty result as settings without a uniform list.
        if (settings == null) {
            return List.of();
        }

        // Only the first "uniforms" list in the settings is read; any later one is ignored.
        Matcher list = UNIFORM_LIST.matcher(settings);
        if (!list.find()) {
            return List.of();
        }

        // A list checked with contains() keeps first-seen order and drops repeats: ["a", "b", "a"]
        // gives a, b.
        List<String> names = new ArrayList<>();
        Matcher name = QUOTED.matcher(list.group(1));
        while (name.find()) {
            if (!names.contains(name.group(1))) {
                names.add(name.group(1));
            }
        }

        // Returns an unmodifiable copy; the working list does not escape.
        return List.copyOf(names);
    }

    /**
     * The samplers a pack's settings list, with their types: a plain list takes the default
     * types, a map gives its own, {@code null} standing for the default.
     */
    static Map<String, String> voxySamplers(@Nullable String settings) {
        // Null settings, or settings without a sampler list, give an empty unmodifiable map.
        if (settings == null) {
            return Map.of();
        }

        Matcher list = SAMPLER_LIST.matcher(settings);
        if (!list.find()) {
            return Map.of();
        }

        // LinkedHashMap keeps the order the names appear in, which is the order voxyDeclarations
        // and declaredSamplers later walk and emit them.
        Map<String, String> samplers = new LinkedHashMap<>();
        String body = list.group(1);
        // A body starting with '[' is the plain list form; anything else matched the brace form.
        if (body.startsWith("[")) {
            Matcher name = QUOTED.matcher(body);
            while (name.find()) {
                // putIfAbsent keeps the first entry for a repeated name.
                samplers.putIfAbsent(name.group(1), defaultSampler(name.group(1)));
            }
        } else {
            // {"shadowtex": null, "noise": "sampler3D"} gives shadowtex as sampler2DShadow and
            // noise as sampler3D; entries whose value is neither an identifier string nor null do
            // not match and are skipped.
            Matcher entry = SAMPLER_ENTRY.matcher(body);
            while (entry.find()) {
                samplers.putIfAbsent(entry.group(1), entry.group(2) != null
                        ? entry.group(2) : defaultSampler(entry.group(1)));
            }
        }

        // An unmodifiable view over the local map, which nothing else holds, so the order is kept
        // and no one can change it.
        return Collections.unmodifiableMap(samplers);
    }

    private static String defaultSampler(String name) {
        // shadowtex is the one name that defaults to a shadow sampler type; every other name gets
        // sampler2D.
        return name.equals("shadowtex") ? "sampler2DShadow" : "sampler2D";
    }

    /**
     * The uniform declarations a patch lacks: each listed uniform of known type and each listed
     * sampler that the code reads without declaring itself.
     */
    static String voxyDeclarations(String patch, List<String> uniforms, Map<String, String> types,
            Map<String, String> samplers) {
        // Comments are blanked first, so a name mentioned only in a comment counts as neither read
        // nor declared; a space replaces each one so the tokens on either side stay apart.
        String code = COMMENTS.matcher(patch).replaceAll(" ");
        StringBuilder out = new StringBuilder();
        // Uniforms are emitted before samplers, each in its own list's order.
        for (String name : uniforms) {
            String type = types.get(name);
            // A listed uniform missing from types is skipped, since there is no type to declare it
            // with.
            if (type != null && reads(code, name) && !declares(code, name)) {
                out.append("uniform ").append(type).append(' ').append(name).append(";\n");
            }
        }
        for (Map.Entry<String, String> sampler : samplers.entrySet()) {
            String name = sampler.getKey();
            // Every listed sampler has a type, so only reading without declaring decides. For
            // example, code that samples shadowtex without declaring it, with the default map,
            // gains a line declaring it as uniform sampler2DShadow.
            if (reads(code, name) && !declares(code, name)) {
                out.append("uniform ").append(sampler.getValue()).append(' ').append(name).append(";\n");
            }
        }

        // Empty when nothing is missing, so prepending the result then changes nothing.
        return out.toString();
    }

    /**
     * The listed samplers a patch reads without declaring them itself.
     */
    static Set<String> declaredSamplers(String patch, Map<String, String> samplers) {
        // Applies the same tests as the sampler loop of voxyDeclarations, on comment-stripped
        // code, so the two agree on which listed samplers are read but not declared.
        String code = COMMENTS.matcher(patch).replaceAll(" ");
        Set<String> names = new LinkedHashSet<>();
        // The result follows the sampler map's order, which LinkedHashSet keeps.
        for (String name : samplers.keySet()) {
            if (reads(code, name) && !declares(code, name)) {
                names.add(name);
            }
        }

        return names;
    }

    /**
     * A whole-word match: shadowtex does not count as read inside shadowtex0. A new pattern is
     * compiled on each call, once per name tested.
     */
    private static boolean reads(String code, String name) {
        return Pattern.compile("\\b" + Pattern.quote(name) + "\\b").matcher(code).find();
    }

    /**
     * Looks for the uniform keyword followed by the name before any ';', '{' or '}'. So "uniform
     * sampler2D a, b;" declares b, while a member inside a braced uniform block does not count as
     * declared.
     */
    private static boolean declares(String code, String name) {
        return Pattern.compile("\\buniform\\s+[^;{}]*\\b" + Pattern.quote(name) + "\\b").matcher(code).find();
    }

    /**
     * DOTALL lets a block comment span lines, and the lazy match ends each one at its first
     * closing marker; line comments run to the newline.
     */
    private static final Pattern COMMENTS = Pattern.compile("/\\*.*?\\*/|//[^\n]*", Pattern.DOTALL);

    /**
     * A fragment output declaration: its layout qualifiers, and its array size if any.
     */
    private static final Pattern OUTPUT = Pattern.compile(
            "(?m)^\\s*(?:layout\\s*\\(([^)]*)\\)\\s*)?(?:(?:flat|smooth|noperspective|centroid|sample"
                    + "|invariant|precise|highp|mediump|lowp)\\s+)*out\\s+\\w+\\s+\\w+\\s*(?:\\[\\s*(\\d+)\\s*\\])?\\s*;");
    /**
     * Only a numeric location is taken; a layout without one leaves its output unlocated.
     */
    private static final Pattern LOCATION = Pattern.compile("\\blocation\\s*=\\s*(\\d+)");

    /**
     * The first location from 1 up that none of the patch's outputs takes.
     */
    static int faceDepthLocation(@Nullable String patch) {
        // With no patch, location 1 is free, which is where the sources already declare the face
        // depth.
        if (patch == null) {
            return 1;
        }
        // Holds one bit per location taken by the patch's outputs.
        BitSet used = new BitSet();
        int unlocated = 0;
        // The code is comment-stripped, so outputs that are commented out take no location.
        Matcher output = OUTPUT.matcher(COMMENTS.matcher(patch).replaceAll(" "));
        while (output.find()) {
            // An array takes one location per element.
            int size = output.group(2) == null ? 1 : Math.max(1, Integer.parseInt(output.group(2)));
            // An output with no layout, or with a layout that has no location, is added to the
            // unlocated count.
            Matcher location = output.group(1) == null ? null : LOCATION.matcher(output.group(1));
            if (location != null && location.find()) {
                // Marks the range [location, location + size): layout(location = 1) out vec4 b[2]
                // takes 1 and 2. A declared size of [0] still counts as one, through Math.max.
                used.set(Integer.parseInt(location.group(1)), Integer.parseInt(location.group(1)) + size);
            } else {
                unlocated += size;
            }
        }

        // Unlocated outputs take the lowest free locations.
        int at = 0;
        // Places the unlocated outputs one at a time into the lowest clear bits from 0 up,
        // skipping taken ones: with 1 and 2 taken, two unlocated outputs take 0 and 3.
        while (unlocated > 0) {
            if (!used.get(at)) {
                used.set(at);
                unlocated--;
            }
            at++;
        }

        // The search starts at 1, so location 0 is never returned. In the example above, with 0 to
        // 3 taken, the result is 4; a patch with a single unlocated output gives 1.
        return used.nextClearBit(1);
    }

    /**
     * Moves the face depth output's declaration to the given location.
     */
    private static String faceDepthAt(String source, int location) {
        // Location 1 needs no edit, since every source declares the face depth there. Otherwise
        // each exact copy of the declaration is rewritten, and a source without it comes back
        // unchanged.
        return location == 1 ? source : source.replace(FACE_DEPTH_OUTPUT,
                "layout(location = " + location + ") out float earth_faceDepth;");
    }

    /**
     * The value is a quoted string with no escaped quotes inside; its first closing quote ends it.
     */
    private static final Pattern TAA_OFFSET = Pattern.compile("\"taaOffset\"\\s*:\\s*\"([^\"]*)\"");

    /**
     * The TAA offset a pack's settings give, if given as a braced body.
     */
    @Nullable
    static String taaOffset(@Nullable String settings) {
        if (settings == null) {
            return null;
        }

        Matcher matcher = TAA_OFFSET.matcher(settings);
        if (!matcher.find()) {
            return null;
        }

        // The value is trimmed and kept only when wrapped in braces: "{ return vec2(0.0); }" is
        // returned, while a bare expression gives null.
        String body = matcher.group(1).trim();
        return body.startsWith("{") && body.endsWith("}") ? body : null;
    }

    static final int FADE_TICKS = 60;

    /**
     * Drops far terrain where the game drew one of its own blocks.
     */
    static final String GROUND = "#define EARTH_GROUND\n";

    /**
     * The height over which haze thins, in blocks.
     */
    private static final float HAZE_HEIGHT = 1000;

    /**
     * The define that turns on fading, none for 0.
     */
    static String fade(int fade) {
        // With EARTH_FADE == 1 the vertex shader uses shift level + 5, and earth_fade discards
        // where the dither falls below the coarse share. Any other value uses level + 4 and
        // discards the other side, so for equal dither and share exactly one of the two settings
        // keeps a fragment. fade(2) gives a line defining EARTH_FADE as 2.
        return fade == 0 ? "" : "#define EARTH_FADE " + fade + "\n";
    }

    /**
     * Set by the {@code lordalix.far.blockTextures} property: textures repeat once per block
     * instead of spanning more blocks further out.
     */
    private static final String BLOCK_TEXTURES = Boolean.getBoolean("lordalix.far.blockTextures")
            ? "#define EARTH_BLOCK_TEXTURES\n" : "";

    /**
     * Turns on the curvature past 2000 blocks of flat ground, when the view has it. Nothing
     * when the view is flat.
     */
    private static final String CURVATURE = EarthView.ENABLED
            ? String.format(Locale.ROOT,
            "#define EARTH_CURVATURE\nconst float earth_Flat = %.1f;\n", 2000.0) : "";

    /**
     * Turns on the haze seen from high up (see FarAtmosphere), when enabled.
     */
    private static final String ATMOSPHERE = FarAtmosphere.ENABLED ? "#define EARTH_ATMOSPHERE\n" : "";

    /**
     * Drops far terrain behind the game's blocks by the game's own projection.
     */
    static final String PRECISE_DEPTH = "#define EARTH_PRECISE_DEPTH\n";

    /**
     * Static finals initialize in textual order, so this must stay below BLOCK_TEXTURES and
     * CURVATURE, which vertex() reads; placed above them it would concatenate null. With
     * curvature, a point 3000 blocks out horizontally lies 1000 past earth_Flat and drops by
     * earth_Curvature × 1000².
     */
    static final String VERTEX = vertex(CURVATURE);

    // The vertex shader inside shader packs: no curvature.
    private static final String PACK_VERTEX = vertex("");

    /**
     * Each quad's uvec4 in earth_Quads packs, for faces below 6: q.x bits 0-4 x, 5-9 z, 10-12
     * face, 13-16 width minus one, 17-24 light, 25-31 the column slot's low bits; q.y the height
     * in sixteenths of a block; q.z bits 0-19 the extent, with the slot's high bits above; q.w
     * bits 0-19 the look, with the slope normal above. Without EARTH_INDEXED each quad takes six
     * vertices: gl_VertexID 10 is quad 1, slot 4, corner TRIANGLES[4] = 2.
     */
    private static String vertex(String curvature) {
        // Locale.ROOT formats with a '.' decimal point, which GLSL float literals need, so 1000
        // becomes "1000.0". The low four bits of column.w give the level, and each level doubles
        // the voxel size: level 3 gives v = 8 and earth_reach = 128. For haze, a point 1000 blocks
        // above the camera has rise 1, so its fog distance is scaled by (1 - e^-1), about 0.63.
        return String.format(Locale.ROOT, "const float earth_HazeHeight = %.1f;\n", HAZE_HEIGHT)
                + BLOCK_TEXTURES + curvature +
                """
                        // Where far terrain ends, in blocks: a uniform, since the far distance changes while playing.
                        uniform float earth_Edge;
                        #ifdef EARTH_CURVATURE
                        uniform float earth_Curvature;
                        #endif
                        uniform usamplerBuffer earth_Quads;
                        uniform isamplerBuffer earth_Columns;
                        uniform mat4 earth_ModelView;
                        uniform mat4 earth_Projection;
                        uniform ivec3 earth_CameraBlock;
                        uniform vec3 earth_CameraFraction;
                        uniform int earth_FogShape;
                        
                        out vec2 earth_tile;
                        out float earth_distance;
                        out float earth_edge;
                        flat out uint earth_face;
                        flat out uint earth_light;
                        flat out uint earth_look;
                        flat out uint earth_normal;
                        out vec3 earth_position;
                        flat out vec3 earth_anchor;
                        flat out float earth_reach;
                        #ifdef EARTH_FADE
                        uniform uint earth_Now;
                        // Each level's fade length in hundredths of a second, by the coarser level's number (see FarFade).
                        uniform float earth_FadeTicks[10];
                        out vec2 earth_band;
                        flat out float earth_arrived;
                        flat out float earth_merging;
                        #endif
                        out vec3 earth_vcolour;
                        out vec3 earth_vnormal;
                        flat out float earth_smooth;
                        out vec3 earth_where;
                        out vec2 earth_cellAt;
                        flat out int earth_grid;
                        
                        // How far a face reaches past its edges, per block of distance: just under half a pixel (see FarGpu#grow).
                        uniform float earth_Grow;
                        
                        // Corners (along the face's width, along its height) per direction, counter-clockwise from outside.
                        const ivec2 CORNERS[24] = ivec2[](
                            ivec2(0, 0), ivec2(1, 0), ivec2(1, 1), ivec2(0, 1),
                            ivec2(0, 0), ivec2(0, 1), ivec2(1, 1), ivec2(1, 0),
                            ivec2(0, 0), ivec2(0, 1), ivec2(1, 1), ivec2(1, 0),
                            ivec2(0, 0), ivec2(1, 0), ivec2(1, 1), ivec2(0, 1),
                            ivec2(0, 0), ivec2(1, 0), ivec2(1, 1), ivec2(0, 1),
                            ivec2(0, 0), ivec2(0, 1), ivec2(1, 1), ivec2(1, 0));
                        const int TRIANGLES[6] = int[](0, 1, 2, 0, 2, 3);
                        
                        // A point on a face, given as fractions along its width and its height.
                        vec3 earth_local(uint face, vec2 ab, float x, float y, float z, float width, uint extent, float v) {
                            if (face < 2u) return vec3((x + ab.x * width) * v, y, (z + ab.y * float(extent + 1u)) * v);
                            if (face < 4u) return vec3((x + ab.x * width) * v, y + ab.y * float(extent) / 16.0, z * v);
                            return vec3(x * v, y + ab.y * float(extent) / 16.0, (z + ab.x * width) * v);
                        }
                        
                        // Where smooth ground's grid point g lies across its column, in voxels: the edges, then the middle of each voxel column.
                        float earth_place(float g) {
                            return clamp(g - 0.5, 0.0, 16.0);
                        }
                        
                        vec3 earth_decodeNormal(uint code) {
                            vec2 xz = (vec2(float(code & 63u), float(code >> 6)) - 32.0) / 31.0;
                            return vec3(xz.x, sqrt(max(0.0, 1.0 - dot(xz, xz))), xz.y);
                        }
                        
                        vec3 earth_rgb(uint colour) {
                            return vec3(float((colour >> 16) & 255u), float((colour >> 8) & 255u), float(colour & 255u)) / 255.0;
                        }
                        
                        void main() {
                        #ifdef EARTH_INDEXED
                            // Drawn by index: four corners a face, 0 1 2 0 2 3 picked by the indices.
                            int quadIndex = gl_VertexID >> 2;
                            int corner = gl_VertexID & 3;
                        #else
                            int quadIndex = gl_VertexID / 6;
                            int corner = TRIANGLES[gl_VertexID - quadIndex * 6];
                        #endif
                            uvec4 q = texelFetch(earth_Quads, quadIndex);
                            uint face = (q.x >> 10) & 7u;
                            float width = float(((q.x >> 13) & 15u) + 1u);
                            ivec4 column = texelFetch(earth_Columns, int((q.x >> 25) | ((q.z >> 20) << 7)));
                            // The slot's fourth int holds the level, and above it when the column last began to fade (see FarGpu#stamp).
                            int level = column.w & 15;
                            float v = float(1 << level);
                            float x = float(q.x & 31u), z = float((q.x >> 5) & 31u), y = float(int(q.y)) / 16.0;
                            uint extent = q.z & 0xFFFFFu;
                            vec3 origin = vec3(column.xyz - earth_CameraBlock) - earth_CameraFraction;
                            vec3 local;
                            earth_smooth = 0.0;
                            earth_vcolour = vec3(1.0);
                            earth_vnormal = vec3(0.0, 1.0, 0.0);
                            earth_cellAt = vec2(0.0);
                            earth_grid = 0;
                            if (face >= 6u) {
                                // Smooth ground: each corner is a grid point of the column, whose height, colour and slope follow the faces.
                                uint side = q.w >> 20;
                                uint shown = face == 6u ? 1u : 2u + side;
                                vec2 ab = vec2(CORNERS[int(shown) * 4 + corner]);
                                float gx = x, gz = z;
                                if (face == 6u) { gx += ab.x * width; gz += ab.y * float(extent + 1u); }
                                else if (side < 2u) gx += ab.x * width;
                                else gz += ab.x * width;
                                uvec4 point = texelFetch(earth_Quads, int(q.y) + int(gz) * 18 + int(gx));
                                float height = float(int(point.x)) / 256.0;
                                if (face == 7u && ab.y < 0.5) height -= float(extent) / 16.0;
                                local = vec3(earth_place(gx) * v, height, earth_place(gz) * v);
                                earth_cellAt = vec2(earth_place(gx), earth_place(gz));
                                earth_grid = int(q.y);
                                earth_smooth = 1.0;
                                earth_vcolour = earth_rgb(point.y);
                                earth_vnormal = face == 6u ? earth_decodeNormal(point.z)
                                        : vec3(side == 2u ? -1.0 : side == 3u ? 1.0 : 0.0, 0.0, side == 0u ? -1.0 : side == 1u ? 1.0 : 0.0);
                                face = shown;
                            } else {
                                vec2 ab = vec2(CORNERS[int(face) * 4 + corner]);
                                local = earth_local(face, ab, x, y, z, width, extent, v);
                                // Faces merged to different lengths meet mid-edge, where rounding leaves pinholes
                                // that show the sky through the ground; each face reaches about half a pixel
                                // past its edges, which closes them.
                                vec2 grow = (ab * 2.0 - 1.0) * (earth_Grow * length(origin + local));
                                if (face < 2u) local.xz += grow;
                                else if (face < 4u) local.xy += grow;
                                else local.zy += grow;
                            }
                            vec3 position = origin + local;
                        #ifdef EARTH_CURVATURE
                            // Past the flat ground round the camera, the drop grows with the square of the distance (see EarthView).
                            float curveRadius = max(0.0, length(position.xz) - earth_Flat);
                            position.y -= earth_Curvature * curveRadius * curveRadius;
                        #endif
                            earth_position = position;
                            earth_where = local;
                            earth_anchor = earth_smooth > 0.5 ? position : origin + earth_local(face, vec2(0.5), x, y, z, width, extent, v);
                            earth_reach = 16.0 * v;
                        #ifdef EARTH_FADE
                            // Where this point is among the coarser level's columns, from the middle of the one under the
                            // camera, in column widths: that level's middle, which the finer level draws, ends at ±(hole + 1/2).
                            int shift = level + (EARTH_FADE == 1 ? 5 : 4);
                            ivec2 inColumn = earth_CameraBlock.xz - ((earth_CameraBlock.xz >> shift) << shift);
                            earth_band = (position.xz + vec2(inColumn) + earth_CameraFraction.xz) / float(1 << shift) - 0.5;
                            // How far a finer level that has just arrived is through taking over from the coarser one.
                            // Where the camera has moved off, a merge runs it the other way, the coarser level taking back over.
                            uint stamp = (uint(column.w) >> 4) & 0x7FFFFFFu;
                            float since = clamp(float((earth_Now - stamp) & 0x7FFFFFFu) / earth_FadeTicks[shift - 4], 0.0, 1.0);
                            earth_merging = stamp != 0u && (uint(column.w) & 0x80000000u) != 0u ? 1.0 : 0.0;
                            earth_arrived = stamp == 0u ? 1.0 : earth_merging > 0.5 ? 1.0 - since : since;
                        #endif
                            gl_Position = earth_Projection * earth_ModelView * vec4(position, 1.0);
                        #ifdef EARTH_JITTER
                            // The pack's TAA moves every frame's geometry by a sub-pixel jitter; far terrain moves with it.
                            gl_Position.xy += earth_taaOffset() * gl_Position.w;
                        #endif
                            earth_distance = earth_FogShape == 0 ? length(position) : max(length(position.xz), abs(position.y));
                            // Haze thins with height, so a line of sight rising to a far summit crosses less of it
                            // than one over the lowlands: distant ranges stand clear of the haze that hides the plains.
                            float rise = position.y / earth_HazeHeight;
                            if (rise > 0.01) earth_distance *= (1.0 - exp(-rise)) / rise;
                            // Whatever rises clear still fades out before the coarsest level's square ends.
                            earth_edge = smoothstep(0.8 * earth_Edge, earth_Edge, length(position.xz));
                        
                            // Textures repeat once per block, laid on each face as the block renderer lays them.
                            if (face < 2u) earth_tile = local.xz;
                            else if (face == 2u) earth_tile = vec2(-local.x, -local.y);
                            else if (face == 3u) earth_tile = vec2(local.x, -local.y);
                            else if (face == 4u) earth_tile = vec2(local.z, -local.y);
                            else earth_tile = vec2(-local.z, -local.y);
                        #ifndef EARTH_BLOCK_TEXTURES
                            // Further out a texture spans more blocks, two to a voxel side, so each voxel reads as a
                            // block of its own at any distance instead of a blur of tiny repeats.
                            earth_tile /= max(1.0, v * 0.5);
                        #endif
                        
                            uint look = q.w & 0xFFFFFu;
                            earth_normal = earth_smooth > 0.5 ? 0u : q.w >> 20;
                            earth_face = face;
                            earth_light = (q.x >> 17) & 255u;
                            earth_look = look;
                        }
                        """;
    }

    // Smooth ground's inputs, declared once however many parts read them.
    private static final String SMOOTH_IN = """
            #ifndef EARTH_SMOOTH_IN
            #define EARTH_SMOOTH_IN
            """
            + BLOCK_TEXTURES +
            """
            in vec3 earth_vcolour;
            in vec3 earth_vnormal;
            flat in float earth_smooth;
            in vec3 earth_where;
            in vec2 earth_cellAt;
            flat in int earth_grid;
            #endif
            """;

    /**
     * Must stay below SMOOTH_IN for the same textual-order reason. The EARTH_SMOOTH_IN and
     * EARTH_TILE_IN guards let SAMPLE and SLOPE be joined in one shader without declaring their
     * shared inputs twice. Smooth ground's grid has rows of 18 points: points 0 and 17 sit on the
     * column's edges and points 1 to 16 at voxel middles (earth_place(1) = 0.5), so the cell + 1
     * in earth_here steps past the edge point to the voxel's own.
     */
    private static final String SAMPLE = SMOOTH_IN +
            """
            #ifndef EARTH_TILE_IN
            #define EARTH_TILE_IN
            in vec2 earth_tile;
            #endif
            in float earth_distance;
            flat in uint earth_face;
            flat in uint earth_light;
            flat in uint earth_look;
            
            uniform sampler2D earth_Atlas;
            uniform usamplerBuffer earth_Quads;
            uniform usamplerBuffer earth_Looks;
            #ifdef EARTH_ATMOSPHERE
            // How high above the ground the camera is, from nothing to all (see FarAtmosphere#blend).
            uniform float earth_Atmosphere;
            #endif
            
            #ifdef EARTH_GROUND
            // The game's depth as its own blocks left it, before any far terrain (see FarBlockDepth).
            uniform sampler2D earth_Blocks;
            
            // Drops the fragment where the game drew one of its own blocks: far terrain inside their
            // reach only fills in for blocks still loading, never covers the ones already there.
            void earth_ground() {
                if (texelFetch(earth_Blocks, ivec2(gl_FragCoord.xy), 0).r < 1.0) discard;
            }
            #endif
            
            // The face's look (see FarLooks), read by each pixel shaded rather than by each of the
            // face's four corners and handed on: the shading pass after the depth pre-pass shades
            // only the pixels it keeps, but runs the vertex shader for every face.
            vec4 earth_sprite;
            vec3 earth_average;
            vec3 earth_tint;
            uint earth_blockId;
            uint earth_flags;
            
            vec3 earth_lookRgb(uint colour) {
                return vec3(float((colour >> 16) & 255u), float((colour >> 8) & 255u), float(colour & 255u)) / 255.0;
            }
            
            // Reads the face's look; done first by every main that shades.
            void earth_readLook() {
                uvec4 a = texelFetch(earth_Looks, int(earth_look) * 2);
                uvec4 b = texelFetch(earth_Looks, int(earth_look) * 2 + 1);
                earth_sprite = uintBitsToFloat(a);
                earth_average = earth_lookRgb(b.x);
                // Smooth ground's colours come tinted.
                earth_tint = earth_smooth > 0.5 ? vec3(1.0) : earth_lookRgb(b.y);
                earth_blockId = b.z;
                earth_flags = b.w;
            }
            
            // The texture this pixel shows: the face's own, or on textured smooth ground the block of
            // the voxel column under the pixel, laid from above on gentle slopes and from the side on steep ones.
            bool earth_looked = false;
            vec4 earth_hereSprite;
            vec2 earth_hereTile;
            vec3 earth_hereAverage;
            
            void earth_here() {
                if (earth_looked) return;
                earth_looked = true;
                earth_hereSprite = earth_sprite;
                earth_hereTile = earth_tile;
                earth_hereAverage = earth_average;
                if (earth_smooth < 0.5 || (earth_flags & 1u) == 0u) return;
                ivec2 cell = clamp(ivec2(floor(earth_cellAt)), ivec2(0), ivec2(15));
                uint id = texelFetch(earth_Quads, earth_grid + (cell.y + 1) * 18 + cell.x + 1).w;
                if (id != 0u) {
                    earth_hereSprite = uintBitsToFloat(texelFetch(earth_Looks, int(id - 1u) * 2));
                    uint average = texelFetch(earth_Looks, int(id - 1u) * 2 + 1).x;
                    earth_hereAverage = vec3(float((average >> 16) & 255u), float((average >> 8) & 255u), float(average & 255u)) / 255.0;
                }
                vec3 n = earth_vnormal;
                vec3 w = earth_where;
                if (n.y * n.y > 0.5 * dot(n, n)) earth_hereTile = w.xz;
                else if (abs(n.z) >= abs(n.x)) earth_hereTile = vec2(n.z > 0.0 ? w.x : -w.x, -w.y);
                else earth_hereTile = vec2(n.x > 0.0 ? -w.z : w.z, -w.y);
            }
            
            vec2 earth_atlasUv() {
                earth_here();
                return earth_hereSprite.xy + fract(earth_hereTile) * (earth_hereSprite.zw - earth_hereSprite.xy);
            }
            
            vec4 earth_sample() {
                if (earth_smooth > 0.5 && (earth_flags & 1u) == 0u) return vec4(earth_vcolour, 1.0);
                if ((earth_flags & 1u) == 0u) return vec4(earth_average, 1.0);
                earth_here();
            #if defined(EARTH_BLOCK_TEXTURES) || defined(EARTH_ATMOSPHERE)
                float detail = 1.0;
            #ifdef EARTH_BLOCK_TEXTURES
                // A texture repeating within a few pixels fades to its average instead of breaking into stripes.
                float footprint = max(length(dFdx(earth_hereTile)), length(dFdy(earth_hereTile)));
                detail = 1.0 - smoothstep(0.125, 0.5, footprint);
            #endif
            #ifdef EARTH_ATMOSPHERE
                // Seen from high up, textures past half a kilometre fade into their even colour.
                detail *= 1.0 - earth_Atmosphere * smoothstep(512.0, 4096.0, earth_distance);
            #endif
                if (detail <= 0.0) return vec4(earth_smooth > 0.5 ? earth_vcolour : earth_hereAverage, 1.0);
            #endif
                vec2 size = earth_hereSprite.zw - earth_hereSprite.xy;
                vec4 texel = textureGrad(earth_Atlas, earth_atlasUv(), dFdx(earth_hereTile) * size, dFdy(earth_hereTile) * size);
            #if defined(EARTH_BLOCK_TEXTURES) || defined(EARTH_ATMOSPHERE)
                texel.rgb = mix(earth_hereAverage, texel.rgb, detail);
            #endif
                // Smooth ground's colour blends from voxel column to voxel column; the texture keeps its pattern on top.
                if (earth_smooth > 0.5) return vec4(earth_vcolour * min(texel.rgb / max(earth_hereAverage, vec3(1.0 / 255.0)), vec3(3.0)), 1.0);
                return vec4(texel.rgb, 1.0);
            }
            
            vec2 earth_levels() {
                return vec2(float(earth_light >> 4), float(earth_light & 15u));
            }
            
            #ifdef EARTH_FADE
            in vec2 earth_band;
            flat in float earth_arrived;
            flat in float earth_merging;
            uniform float earth_FadeHole;
            uniform float earth_DitherFrame;
            
            // Drops the fragment where the other level has this pixel: across the coarser level's outer
            // ring of middle columns the finer level's share falls from all to none, by a dither both share.
            // Where a finer level has only just arrived, its share also grows from none to all over a moment,
            // and where the camera has moved off, it shrinks back to none.
            void earth_fade() {
                float coarse = smoothstep(earth_FadeHole - 0.5, earth_FadeHole + 0.5, max(abs(earth_band.x), abs(earth_band.y)));
                // A merge happens just outside the ring, where the coarser level has it all: there only the time counts.
                coarse = earth_merging > 0.5 ? 1.0 - earth_arrived : max(coarse, 1.0 - earth_arrived);
                vec2 pixel = gl_FragCoord.xy + 5.588238 * earth_DitherFrame;
                float dither = fract(52.9829189 * fract(dot(pixel, vec2(0.06711056, 0.00583715))));
                if (EARTH_FADE == 1 ? dither < coarse : dither >= coarse) discard;
            }
            #endif
            """;

    /**
     * Also reads SMOOTH_IN, so it must come after it. earth_faceShare maps pixels per voxel to a
     * 0-1 share through smoothstep(2, 10): at 6 pixels the share is 0.5, so earth_slopeShare is
     * 0.85 × 0.5 = 0.425. A packed normal of 0 means no slope. Otherwise its low 6 bits give x and
     * the bits above give z, each as (code - 32) / 31: 32 + 32 × 64 = 2080 decodes to straight up.
     */
    private static final String SLOPE = SMOOTH_IN +
            """
                    flat in uint earth_normal;
                    #ifndef EARTH_TILE_IN
                    #define EARTH_TILE_IN
                    in vec2 earth_tile;
                    #endif
                    
                    // How far a face is lit as its ground's slope rather than as its own face. Where a voxel
                    // spans plenty of pixels it is lit face by face, as a block is, with a lit top and shaded
                    // sides. Smaller, a stepped hillside lit that way breaks into stripes of lit treads and
                    // dark risers, so there the slope takes most of it over and the steps keep only a
                    // light relief. A texture spans half a voxel, or one block with EARTH_BLOCK_TEXTURES, when
                    // a coarse voxel keeps its faces' light only once each of its blocks spans a few pixels.
                    float earth_faceShare() {
                    #ifdef EARTH_BLOCK_TEXTURES
                        float pixels = 1.0 / max(length(fwidth(earth_tile)), 1e-5);
                    #else
                        float pixels = 2.0 / max(length(fwidth(earth_tile)), 1e-5);
                    #endif
                        return smoothstep(2.0, 10.0, pixels);
                    }
                    
                    float earth_slopeShare() {
                        return 0.85 * (1.0 - earth_faceShare());
                    }
                    
                    vec3 earth_slope() {
                        if (earth_smooth > 0.5) return normalize(earth_vnormal);
                        if (earth_normal == 0u) return vec3(0.0);
                        vec2 xz = (vec2(float(earth_normal & 63u), float(earth_normal >> 6)) - 32.0) / 31.0;
                        return vec3(xz.x, sqrt(max(0.0, 1.0 - dot(xz, xz))), xz.y);
                    }
                    """;

    // The face's own shade, blending into its slope's as its voxels shrink small (see earth_slopeShare).
    private static final String SHADE = SLOPE +
            """
                    uniform float earth_Shade[6];
                    
                    float earth_shade() {
                        vec3 slope = earth_slope();
                        if (slope == vec3(0.0)) return earth_Shade[earth_face];
                        vec3 weight = slope * slope;
                        // Near by, smooth lighting darkens every stair corner of a stepped slope; flat ground
                        // and sheer walls have none, so the far slope darkens most at 45 degrees to match.
                        float corners = 1.0 - 0.9 * slope.y * (1.0 - slope.y);
                        float even = (weight.x * earth_Shade[4] + weight.y * earth_Shade[1] + weight.z * earth_Shade[2]) * corners;
                        return mix(earth_Shade[earth_face], even, earth_slopeShare());
                    }
                    """;

    /**
     * The far terrain fragment shader with its own lighting and fog.
     */
    static final String FRAGMENT = ATMOSPHERE + SAMPLE + SHADE +
            """
                    uniform sampler2D earth_Lightmap;
                    uniform vec4 earth_ColorModulator;
                    uniform float earth_FogStart;
                    uniform float earth_FogEnd;
                    uniform vec4 earth_FogColor;
                    in float earth_edge;
                    #if defined(EARTH_ATMOSPHERE) || defined(EARTH_PRECISE_DEPTH)
                    in vec3 earth_position;
                    #endif
                    
                    out vec4 earth_fragColor;
                    
                    #ifdef EARTH_PRECISE_DEPTH
                    uniform mat4 earth_ModelView;
                    uniform mat4 earth_GameProjection;
                    // The game's depth as its own blocks left it, before any far terrain (see FarBlockDepth).
                    uniform sampler2D earth_Blocks;
                    
                    // Drops the fragment behind one of the game's blocks, in the game's projection, as its depth test would.
                    void earth_behindBlocks() {
                        vec4 clip = earth_GameProjection * earth_ModelView * vec4(earth_position, 1.0);
                        float blocks = texelFetch(earth_Blocks, ivec2(gl_FragCoord.xy), 0).r;
                        if (blocks < 1.0 && clip.z / clip.w * 0.5 + 0.5 > blocks + 1e-7) discard;
                    }
                    #endif
                    
                    void main() {
                    #ifdef EARTH_FADE
                        earth_fade();
                    #endif
                    #ifdef EARTH_GROUND
                        earth_ground();
                    #endif
                    #ifdef EARTH_PRECISE_DEPTH
                        earth_behindBlocks();
                    #endif
                        earth_readLook();
                        vec4 colour = earth_sample();
                        colour.rgb *= earth_tint * earth_shade();
                        vec2 light = clamp(earth_levels() / 16.0, vec2(0.5 / 16.0), vec2(15.5 / 16.0));
                        colour *= texture(earth_Lightmap, light) * earth_ColorModulator;
                        float fog = earth_distance <= earth_FogStart ? 0.0
                                : earth_distance < earth_FogEnd ? smoothstep(earth_FogStart, earth_FogEnd, earth_distance) : 1.0;
                        fog = max(fog, earth_edge);
                    #ifdef EARTH_ATMOSPHERE
                        // From high up, the air between the camera and the ground far below hazes it.
                        fog = max(fog, earth_Atmosphere * (1.0 - exp(-length(earth_position) / 18000.0)) * 0.65);
                    #endif
                        if (fog > 0.0) colour.rgb = mix(colour.rgb, earth_FogColor.rgb, fog * earth_FogColor.a);
                        earth_fragColor = vec4(colour.rgb, 1.0);
                    }
                    """;

    /**
     * Voxy's fragment parameters, the slope, and the normal a pack's face normal is swapped for.
     */
    static final String VOXY_PARAMETERS = """
            struct VoxyFragmentParameters {
                vec4 sampledColour;
                vec2 tile;
                vec2 uv;
                uint face;
                uint modelId;
                vec2 lightMap;
                vec4 tinting;
                uint customId;
            };

            """
            + SLOPE + """

            // A far voxel's face lit as its own face, as a block is, until it shrinks so small that
            // the slope its stack of voxels stands for takes over (see earth_slopeShare); foliage
            // keeps its face's normal.
            vec3 earth_packNormal(vec3 face) {
                vec3 slope = earth_slope();
                return slope == vec3(0.0) ? face : normalize(mix(face, slope, earth_slopeShare()));
            }
            """;

    // The face normal a pack derives from parameters.face, which gets the slope mixed in right after it.
    private static final Pattern FACE_NORMAL = Pattern.compile("(vec3\\s+(\\w+)\\s*=\\s*vec3\\(\\s*uint\\(\\(\\s*parameters\\.face[^;]*;)");

    // Moves a face's depth onto its slope as its voxels shrink small.
    private static final String SLOPE_DEPTH = """
            in vec3 earth_position;
            flat in vec3 earth_anchor;
            flat in float earth_reach;
            uniform mat4 earth_ModelView;
            uniform mat4 earth_Projection;
            uniform float earth_NearReach;
            
            void earth_slopeDepth() {
                vec3 slope = earth_slope();
                float along = dot(slope, earth_position);
                float t = along == 0.0 ? 1.0 : dot(slope, earth_anchor) / along;
                // Smooth ground already has its slope's depth.
                if (earth_smooth > 0.5 || slope == vec3(0.0) || t <= 0.0 || abs(t - 1.0) * length(earth_position) > earth_reach) {
                    gl_FragDepth = gl_FragCoord.z;
                    return;
                }
                // Voxels many pixels wide keep their faces' depth, as the game's blocks do, so the pack's
                // screen-space shadows step across them alike and the near edge doesn't show; the slope
                // takes over as they shrink, wholly where steps a pixel or two wide shadowed in stripes.
                // Only from the game's blocks' edge out: inside it far terrain only fills in for blocks
                // not here yet (just after arriving, with Earth data still downloading), and there
                // whole voxel faces at their own depth drew as huge walls under the pack.
                float beyond = smoothstep(earth_NearReach - 32.0, earth_NearReach - 8.0, length(earth_position.xz));
                t = mix(t, 1.0, earth_faceShare() * beyond);
                vec4 clip = earth_Projection * earth_ModelView * vec4(earth_position * t, 1.0);
                gl_FragDepth = clamp((clip.z / clip.w) * 0.5 + 0.5, 0.0, 1.0);
            }
            """;

    /**
     * Far terrain's part inside a pack's far-terrain support, handing the pack its
     * {@code VoxyFragmentParameters}.
     */
    static final String PACK_MAIN = SAMPLE + SLOPE_DEPTH +
            """
                    #ifdef EARTH_OWN_DEPTH
                    uniform sampler2D earth_GameDepth;
                    // The face's own depth, before it takes its slope's, for telling what hides far water.
                    layout(location = 1) out float earth_faceDepth;
                    // Last frame's shadows of far hills (see FarLod), and how much they darken.
                    uniform sampler2D earth_SunShadows;
                    uniform mat4 earth_ShadowFrame;
                    uniform float earth_ShadowShade;
                    uniform float earth_Occlusion;
                    uniform float earth_Detail;
                    
                    // What far terrain loses to its hills: x the share of its colour (their shadow), y the share
                    // of the sky's light that their closeness keeps off it (which the pack takes from sky light).
                    vec2 earth_sunShadow() {
                        // Near terrain's nooks between blocks keep some sky off it; far off they're smaller than
                        // a pixel, so far terrain takes that on as it recedes.
                        float detail = earth_Detail * smoothstep(256.0, 1536.0, length(earth_position));
                        vec2 shade = vec2(0.0);
                        vec4 clip = earth_ShadowFrame * vec4(earth_position, 1.0);
                        vec2 uv = clip.xy / max(clip.w, 1e-6) * 0.5 + 0.5;
                        if (clip.w > 0.0 && all(greaterThanEqual(uv, vec2(0.0))) && all(lessThanEqual(uv, vec2(1.0)))) {
                            shade = texture(earth_SunShadows, uv).rg;
                        }
                        // The nooks shade some sunlight too, which only the colour can take.
                        float colour = 1.0 - (1.0 - shade.r * earth_ShadowShade) * (1.0 - 0.2 * detail);
                        return vec2(colour, 1.0 - (1.0 - shade.g * earth_Occlusion) * (1.0 - detail));
                    }
                    #endif
                    
                    void main() {
                    #ifdef EARTH_FADE
                        earth_fade();
                    #endif
                    #ifdef EARTH_GROUND
                        earth_ground();
                    #endif
                    #ifdef EARTH_NEAR
                        if (length(earth_position.xz) >= earth_NearReach) discard;
                    #endif
                    #ifdef EARTH_OWN_DEPTH
                        if (texelFetch(earth_GameDepth, ivec2(gl_FragCoord.xy), 0).r < 1.0) discard;
                        // Inside the game's blocks' reach far terrain only fills in for blocks still loading,
                        // and goes in the game's own depth (EARTH_NEAR): the pack takes its own depth for
                        // distant level-of-detail terrain, and shading far voxels there right round the player
                        // (as after arriving with Earth data still downloading) drew huge walls and slabs.
                        if (length(earth_position.xz) < earth_NearReach) discard;
                        earth_faceDepth = gl_FragCoord.z;
                        earth_slopeDepth();
                    #endif
                        earth_readLook();
                        vec4 colour = earth_sample();
                        vec2 levels = earth_levels();
                        vec3 tint = earth_tint;
                    #ifdef EARTH_OWN_DEPTH
                        vec2 lost = earth_sunShadow();
                        tint *= 1.0 - lost.x;
                        // Packs light by the square of sky light, so this keeps off the share of it asked for.
                        levels.y *= sqrt(1.0 - lost.y);
                    #endif
                        vec2 light = clamp(levels / 15.0 * (15.0 / 16.0) + 0.5 / 16.0, vec2(8.0 / 256.0), vec2(248.0 / 256.0));
                        voxy_emitFragment(VoxyFragmentParameters(colour, floor(earth_tile), earth_atlasUv(), earth_face, earth_look, light,
                                vec4(tint, 1.0), earth_blockId));
                    }
                    """;

    /**
     * Far terrain shaded by itself, without the pack's code.
     */
    static final String PACK_FALLBACK = SAMPLE + SHADE +
            """
                    uniform sampler2D earth_Lightmap;
                    
                    layout(location = 0) out vec4 earth_fragColor;
                    
                    void main() {
                    #ifdef EARTH_FADE
                        earth_fade();
                    #endif
                    #ifdef EARTH_GROUND
                        earth_ground();
                    #endif
                        earth_readLook();
                        vec4 colour = earth_sample();
                        colour.rgb *= earth_tint * earth_shade();
                        colour *= texture(earth_Lightmap, clamp(earth_levels() / 16.0, vec2(0.5 / 16.0), vec2(15.5 / 16.0)));
                        earth_fragColor = vec4(colour.rgb, 1.0);
                    }
                    """;

    /**
     * The vertex shader far terrain draws with inside a pack.
     *
     * @param jitter code giving {@code earth_taaOffset()}, or {@code null} for no jitter
     */
    static String packVertex(String version, @Nullable String jitter) {
        // The jitter code goes after the define and before PACK_VERTEX, so earth_taaOffset() is
        // declared before main calls it. Without jitter, EARTH_JITTER stays undefined and that
        // call is compiled out. PACK_VERTEX carries no curvature.
        return jitter == null
                ? version + PACK_VERTEX
                : version + "#define EARTH_JITTER\n" + jitter + PACK_VERTEX;
    }

    /**
     * Our code around a pack's far-terrain support: version first, then the pack's extensions,
     * then our defines and declarations, then the pack's body and our main.
     *
     * @param ownDepth whether far terrain writes its face depth and slope depth
     */
    static String packFragment(String version, String patch, boolean ownDepth) {
        // Same as the five-argument form with fade 0, which adds no EARTH_FADE define, and with
        // ground false.
        return packFragment(version, patch, ownDepth, 0);
    }

    /**
     * With ground false, the EARTH_GROUND block that discards over the game's blocks is compiled
     * out.
     */
    static String packFragment(String version, String patch, boolean ownDepth, int fade) {
        return packFragment(version, patch, ownDepth, fade, false);
    }

    /**
     * {@code ground} drops far terrain where the game drew its own blocks.
     */
    static String packFragment(String version, String patch, boolean ownDepth, int fade, boolean ground) {
        // Moves the patch's #extension lines out, trimmed, so they can follow the version
        // directly, since GLSL wants extension directives ahead of other code. The patch's own
        // #version lines are dropped because the version argument replaces them, and split with -1
        // keeps trailing empty lines.
        StringBuilder extensions = new StringBuilder();
        StringBuilder body = new StringBuilder();
        for (String line : patch.split("\n", -1)) {
            String trimmed = line.trim();
            if (trimmed.startsWith("#extension")) {
                extensions.append(trimmed).append('\n');
            } else if (!trimmed.startsWith("#version")) {
                body.append(line).append('\n');
            }
        }

        // The pack's face normal takes in the slope.
        String patched = FACE_NORMAL.matcher(body).replaceFirst("$1\n    $2 = earth_packNormal($2);");

        // Order matters: version, extensions, defines (so every #ifdef below sees them),
        // VOXY_PARAMETERS (the struct plus the slope helpers that the patched body and PACK_MAIN
        // use), the pack's body, and PACK_MAIN with its main last. Only the first face-normal
        // declaration was rewritten, so "vec3 n = vec3(uint((parameters.face ...;" gains "n =
        // earth_packNormal(n);" after it, and a body without one passes through unchanged. With
        // ownDepth, the face depth output moves to the first location the patch leaves free.
        return version + extensions
                + (ownDepth ? "#define EARTH_OWN_DEPTH\n" : "")
                + (ground ? "#define EARTH_GROUND\n" : "")
                + fade(fade)
                + VOXY_PARAMETERS
                + patched
                + (ownDepth ? faceDepthAt(PACK_MAIN, faceDepthLocation(patch)) : PACK_MAIN);
    }

    /**
     * A pack fragment that draws far terrain only within the near reach.
     */
    static String packNearFragment(String version, String patch, int fade) {
        // Fades as asked, with ground false.
        return packNearFragment(version, patch, fade, false);
    }

    static String packNearFragment(String version, String patch, int fade, boolean ground) {
        // Built without own depth, so under EARTH_NEAR PACK_MAIN keeps only fragments inside
        // earth_NearReach, while the own-depth path discards exactly those; the two split
        // distances at earth_NearReach. The define goes after the first newline, which ends the
        // version line when the version string ends in one.
        return packFragment(version, patch, false, fade, ground)
                .replaceFirst("\n", "\n#define EARTH_NEAR\n");
    }

    /**
     * Multiline, so a #version on any line matches; group 1 is the number alone, which lets
     * dhHeader swap it while keeping any profile after it.
     */
    private static final Pattern VERSION = Pattern.compile("(?m)^[ \\t]*#version[ \\t]+(\\d+)[^\n]*$");
    /**
     * Matches main() and main(void) with any spacing; used both to require an entry point and to
     * rename it.
     */
    private static final Pattern MAIN = Pattern.compile("\\bvoid\\s+main\\s*\\(\\s*(?:void)?\\s*\\)");
    /**
     * Includes the opening brace, so end() - 1 is that brace's index for closing().
     */
    private static final Pattern VERT_INIT = Pattern.compile("\\bvoid\\s+_vert_init\\s*\\(\\s*(?:void)?\\s*\\)\\s*\\{");

    // The values a DH vertex shader's _vert_init sets, taken from far terrain's own outputs.
    private static final String DH_VERTEX = """
            uniform usamplerBuffer earth_Looks;
            vec3 earth_dhPosition;
            vec3 earth_dhNormal;
            vec4 earth_dhColour;
            vec2 earth_dhLight;
            int earth_dhMaterial;
            const vec3 earth_dhNormals[6] = vec3[](vec3(0, -1, 0), vec3(0, 1, 0), vec3(0, 0, -1), vec3(0, 0, 1), vec3(-1, 0, 0), vec3(1, 0, 0));
            
            const float earth_GrowPixels = 0.46;
            
            void earth_dhInit() {
                uvec4 look = texelFetch(earth_Looks, int(earth_look) * 2 + 1);
                vec3 face = earth_dhNormals[min(earth_face, 5u)];
                earth_dhPosition = earth_position;
                earth_dhMaterial = int((look.w >> 4) & 15u);
                earth_dhLight = (vec2(float(earth_light >> 4), float(earth_light & 15u)) + 0.5) / 16.0;
                if (earth_smooth > 0.5) {
                    earth_dhColour = vec4(earth_vcolour, 1.0);
                    earth_dhNormal = normalize(earth_vnormal);
                    return;
                }
                earth_dhColour = vec4(earth_rgb(look.x) * earth_rgb(look.y), 1.0);
                earth_dhNormal = face;
                if (earth_normal == 0u) return;
                // Pixels a voxel spans: a face grows by earth_Grow blocks per block of distance to reach a set share of a pixel.
                float voxel = earth_reach / 16.0;
                float pixels = max(voxel, 2.0) * earth_GrowPixels / max(earth_Grow * length(earth_anchor), 1e-6);
                // Seen edge on, a face is as thin on screen as a far smaller one seen square on.
                pixels *= abs(dot(normalize(earth_anchor), face));
                float share = 0.85 * (1.0 - smoothstep(2.0, 10.0, pixels));
                earth_dhNormal = normalize(mix(face, earth_decodeNormal(earth_normal), share));
            }
            """;

    /**
     * Runs before the pack's renamed main and does what PACK_MAIN's main does before shading: the
     * fade and ground discards, and with own depth the game-depth and near-reach discards and both
     * depth writes. It uses declarations from PACK_DECLARATIONS, so dhFragment places those first.
     */
    private static final String DH_BEFORE = """
            void earth_dhBefore() {
            #ifdef EARTH_FADE
                earth_fade();
            #endif
            #ifdef EARTH_GROUND
                earth_ground();
            #endif
            #ifdef EARTH_OWN_DEPTH
                if (texelFetch(earth_GameDepth, ivec2(gl_FragCoord.xy), 0).r < 1.0) discard;
                if (length(earth_position.xz) < earth_NearReach) discard;
                earth_faceDepth = gl_FragCoord.z;
                earth_slopeDepth();
            #endif
            }
            """;

    /**
     * Declares {@code gl_Position} invariant.
     */
    static final String INVARIANT = "invariant gl_Position;\n";

    /**
     * A pack's DH shaders wrapped for far terrain: the body of the vertex shader's
     * {@code _vert_init} set from far terrain's outputs, and both mains renamed. Null where an
     * entry point is missing or {@code _vert_init} never closes.
     *
     * @param outputs the program's fragment outputs
     */
    @Nullable
    static PackPatch dhPatch(String vertex, String fragment, int outputs) {
        // All three entry points must be present: _vert_init and main in the vertex shader, and
        // main in the fragment shader.
        Matcher init = VERT_INIT.matcher(vertex);
        if (!init.find() || !MAIN.matcher(vertex).find() || !MAIN.matcher(fragment).find()) {
            return null;
        }

        // Index of the brace that closes _vert_init; -1 when its braces never balance.
        int end = closing(vertex, init.end() - 1);
        if (end < 0) {
            return null;
        }

        // Replaces the whole body of _vert_init but keeps its header and closing brace. "void
        // _vert_init() { f(); }" becomes "void _vert_init() { earth_dhInit(); _vert_position =
        // earth_dhPosition; ... }", so every value it sets comes from far terrain's outputs.
        String unpacked = vertex.substring(0, init.end())
                + " earth_dhInit(); _vert_position = earth_dhPosition; _vert_normal = earth_dhNormal; "
                + "dhMaterialId = earth_dhMaterial; _vert_tex_light_coord = earth_dhLight; "
                + "_vert_color = earth_dhColour; " + vertex.substring(end);
        // Only the first match is renamed; dhVertex and dhFragment then add new mains that call
        // earth_dhMain.
        String vertexCode = MAIN.matcher(unpacked).replaceFirst("void earth_dhMain()");
        String fragmentCode = MAIN.matcher(fragment).replaceFirst("void earth_dhMain()");
        // The face depth location is read from the renamed fragment code. The patch has no TAA
        // body, uniforms or samplers, and its vertex code makes dh() true.
        return new PackPatch(fragmentCode, null, faceDepthLocation(fragmentCode), List.of(), Map.of(),
                vertexCode, outputs);
    }

    /**
     * Counts every '{' and '}' from the opening brace on, including those in comments, and returns
     * the index where the count first falls back to zero: from index 0 of "{a{b}c}" it returns 6.
     * Returns -1 when the source ends first.
     */
    private static int closing(String source, int open) {
        int depth = 0;
        for (int at = open; at < source.length(); at++) {
            char c = source.charAt(at);
            if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                return at;
            }
        }

        return -1;
    }

    /**
     * Sorts lines the same way packFragment does: [0] holds the trimmed #extension lines, and [1]
     * everything else except #version lines, each ended with a newline.
     */
    private static String[] split(String source) {
        StringBuilder extensions = new StringBuilder();
        StringBuilder body = new StringBuilder();
        for (String line : source.split("\n", -1)) {
            String trimmed = line.trim();
            if (trimmed.startsWith("#extension")) {
                extensions.append(trimmed).append('\n');
            } else if (!trimmed.startsWith("#version")) {
                body.append(line).append('\n');
            }
        }

        return new String[]{extensions.toString(), body.toString()};
    }

    /**
     * The header, its version raised to the pack source's where that is higher.
     */
    static String dhHeader(String header, String packSource) {
        // Compares only the first #version in each source, and only when both have one.
        Matcher pack = VERSION.matcher(packSource);
        Matcher own = VERSION.matcher(header);
        if (pack.find() && own.find()) {
            // Keeps the header when the pack asks for the same version or lower; otherwise it
            // swaps just the number, so "#version 330 core" with a pack at 430 becomes "#version
            // 430 core".
            return Integer.parseInt(pack.group(1)) <= Integer.parseInt(own.group(1)) ? header
                    : header.substring(0, own.start(1)) + pack.group(1) + header.substring(own.end(1));
        }

        // With no #version in either source, the header is returned as given.
        return header;
    }

    static String dhVertex(String header, PackPatch patch) {
        // Splits the pack's wrapped vertex code so its extensions can sit directly under the
        // header.
        String[] pack = split(patch.vertex());
        // Our main is renamed so the new main can call it, and CORNERS and TRIANGLES take the
        // earth_ prefix the rest of our names share, so pack code using those names does not
        // collide with them.
        String own = MAIN.matcher(PACK_VERTEX).replaceFirst("void earth_main()")
                .replace("CORNERS", "earth_Corners").replace("TRIANGLES", "earth_Triangles");
        // Our vertex code declares the outputs and helpers that DH_VERTEX's earth_dhInit reads,
        // and both come before the pack body whose _vert_init calls it. The new main runs
        // earth_main first, so those outputs are set before earth_dhMain reaches _vert_init.
        // EARTH_JITTER is never defined here.
        return dhHeader(header, patch.vertex()) + pack[0] + own + DH_VERTEX + pack[1]
                + "\nvoid main() {\n    earth_main();\n    earth_dhMain();\n}\n";
    }

    static String dhFragment(String header, PackPatch patch, boolean ownDepth, int fade, boolean ground) {
        // The pack's extensions follow the header, then the defines, declarations, DH_BEFORE, the
        // pack body, and a main that runs earth_dhBefore before the pack's renamed main.
        String[] pack = split(patch.fragment());
        // SLOPE goes first because earth_slopeDepth in PACK_DECLARATIONS calls earth_slope and
        // earth_faceShare; the include guards stop the second copy of the smooth-ground and tile
        // inputs from being declared again. The face depth sits at the location dhPatch found free
        // in the pack's fragment.
        String declarations = SLOPE + faceDepthAt(PACK_DECLARATIONS, patch.faceDepthLocation());
        return dhHeader(header, patch.fragment()) + pack[0]
                + (ownDepth ? "#define EARTH_OWN_DEPTH\n" : "")
                + (ground ? "#define EARTH_GROUND\n" : "") + fade(fade)
                + declarations + DH_BEFORE + pack[1]
                + "\nvoid main() {\n    earth_dhBefore();\n    earth_dhMain();\n}\n";
    }

    /**
     * Far terrain shaded by itself, drawn only within the near reach (see {@link #packNearFragment}).
     */
    static String dhNearFragment(String header) {
        // Splits PACK_FALLBACK at its last "void main() {", so every declaration stays ahead of
        // the inputs inserted below.
        String main = PACK_FALLBACK.substring(PACK_FALLBACK.lastIndexOf("void main() {"));
        // Adds the position input and the near reach before main, and a discard as main's first
        // statement, using the same >= earth_NearReach test as EARTH_NEAR. The first brace
        // replaceFirst finds is main's own, since the split left main at the start of that text.
        return header + PACK_FALLBACK.substring(0, PACK_FALLBACK.length() - main.length())
                + "in vec3 earth_position;\nuniform float earth_NearReach;\n"
                + main.replaceFirst("\\{",
                "{\n    if (length(earth_position.xz) >= earth_NearReach) discard;");
    }

    /**
     * {@link #PACK_MAIN} up to its main.
     */
    private static final String PACK_DECLARATIONS = PACK_MAIN.substring(0, PACK_MAIN.lastIndexOf("void main() {"));

    /**
     * A depth pre-pass's main: only the face depth and the slope's depth.
     */
    private static final String PREPASS_MAIN = """
            void main() {
            #ifdef EARTH_FADE
                earth_fade();
            #endif
                if (texelFetch(earth_GameDepth, ivec2(gl_FragCoord.xy), 0).r < 1.0) discard;
                if (length(earth_position.xz) < earth_NearReach) discard;
                earth_faceDepth = gl_FragCoord.z;
                earth_slopeDepth();
            }
            """;

    /**
     * The shading main after a depth pre-pass, leaving the depth as the pre-pass wrote it.
     */
    private static final String SHADE_MAIN = """
            void main() {
            #ifdef EARTH_FADE
                earth_fade();
            #endif
                earth_readLook();
                vec4 colour = earth_sample();
                vec2 levels = earth_levels();
                vec3 tint = earth_tint;
                vec2 lost = earth_sunShadow();
                tint *= 1.0 - lost.x;
                levels.y *= sqrt(1.0 - lost.y);
                vec2 light = clamp(levels / 15.0 * (15.0 / 16.0) + 0.5 / 16.0, vec2(8.0 / 256.0), vec2(248.0 / 256.0));
                voxy_emitFragment(VoxyFragmentParameters(colour, floor(earth_tile), earth_atlasUv(), earth_face, earth_look, light,
                        vec4(tint, 1.0), earth_blockId));
            }
            """;

    // What the shading pass keeps of the slope depth's declarations.
    private static final String SHADE_INPUTS = """
            in vec3 earth_position;
            uniform float earth_NearReach;
            """;

    /**
     * The depth pre-pass fragment: our declarations and depth, without the pack's code.
     */
    static String packPrepassFragment(String version, String patch, int fade) {
        // Has no pack body: EARTH_OWN_DEPTH turns on the game-depth sampler and the face depth
        // output in PACK_DECLARATIONS, and VOXY_PARAMETERS supplies the slope helpers that
        // earth_slopeDepth calls. The face depth location comes from the patch the same way
        // packShadeFragment gets it, so both passes declare it in the same place.
        return version + "#define EARTH_OWN_DEPTH\n" + fade(fade)
                + VOXY_PARAMETERS
                + faceDepthAt(PACK_DECLARATIONS, faceDepthLocation(patch)) + PREPASS_MAIN;
    }

    /**
     * The shading fragment after a depth pre-pass: the pack's code with our shading main, the
     * slope's depth left out.
     */
    static String packShadeFragment(String version, String patch, int fade) {
        // Built with own depth, so the EARTH_OWN_DEPTH define and the uniforms of earth_sunShadow
        // are in place, since SHADE_MAIN calls earth_sunShadow with no #ifdef around it.
        String own = packFragment(version, patch, true, fade);
        // Computed exactly as packFragment computes it, so the suffix packFragment appended has
        // exactly the length cut below.
        int location = faceDepthLocation(patch);
        // SLOPE_DEPTH is swapped for just the position input and near reach: the shading pass
        // writes no depth, yet earth_sunShadow still reads earth_position.
        String declarations = faceDepthAt(PACK_DECLARATIONS.replace(SLOPE_DEPTH, SHADE_INPUTS), location);
        // Cuts the PACK_MAIN that packFragment appended and puts the reduced declarations and
        // SHADE_MAIN in its place. Unlike PACK_MAIN's main, SHADE_MAIN has no ground, game-depth
        // or near-reach discards and no depth writes.
        return own.substring(0, own.length() - faceDepthAt(PACK_MAIN, location).length())
                + declarations + SHADE_MAIN;
    }

    // What lets a fragment change which fragments survive or which depth they take.
    private static final Pattern BREAKS_PREPASS = Pattern.compile("\\bdiscard\\b|\\bgl_FragDepth\\b"
            + "|\\bgl_SampleMask\\b|\\bdepth_(any|greater|less|unchanged)\\b");

    /**
     * Whether a pack's patch can run behind a depth pre-pass: it neither discards nor touches depth
     * or the sample mask.
     */
    static boolean prepassSafe(@Nullable String patch) {
        // Null gives false. The raw patch is searched, comments included, for discard,
        // gl_FragDepth, gl_SampleMask or a depth_any, depth_greater, depth_less or depth_unchanged
        // qualifier, and any one of them gives false.
        return patch != null && !BREAKS_PREPASS.matcher(patch).find();
    }
}
