/*
 * Holds GLSL sources for passes that work on two depth textures, earth_Far and earth_Game, where a
 * depth of 1.0 means nothing was drawn at that pixel. FULL_SCREEN draws three vertices with no
 * buffers and hands earth_uv to MERGE, SUN and SMOOTH, while DEEPEN_VERTEX hands the view-space
 * point earth_view to SURFACE and DEEPEN. SURFACE and DEEPEN each inline the same earth_gameDepth
 * function as GAME_DEPTH, so a change to one copy has to be made in all three. MERGE, FACE_DEPTH,
 * SURFACE, DEEPEN and SMOOTH write only depth, while SUN writes two channels: a sun value of 0 or
 * 1 and an occlusion share. Each fragment shader reads its own pixel with texelFetch at
 * gl_FragCoord, so the bound textures must match the size of the target being drawn.
 */
package io.lordalix.minecraft.cubic.client;

/**
 * FULL_SCREEN's vertex ids 0, 1 and 2 give corners (0,0), (2,0) and (0,2), which become clip
 * positions (-1,-1), (3,-1) and (-1,3). That one triangle covers the whole screen, and earth_uv
 * runs from 0 to 1 across the visible part.
 */
final class FarLodShaders {

    // One full-screen triangle placed from the vertex id; no vertex buffer, no attributes.
    static final String FULL_SCREEN = """
        #version 330 core
        out vec2 earth_uv;
        void main() {
            vec2 corner = vec2(float((gl_VertexID << 1) & 2), float(gl_VertexID & 2));
            earth_uv = corner;
            gl_Position = vec4(corner * 2.0 - 1.0, 0.0, 1.0);
        }
        """;

    /**
     * Copies earth_Far's depth at the pixel unchanged into the fragment's depth, with no colour
     * output. It reads no varyings, so it can run over FULL_SCREEN's triangle, and a pixel with no
     * far terrain stays at depth 1.0.
     */
    static final String FACE_DEPTH = """
        #version 330 core
        uniform sampler2D earth_Far;
        void main() {
            gl_FragDepth = texelFetch(earth_Far, ivec2(gl_FragCoord.xy), 0).r;
        }
        """;

    // Merge depth: the far depth is carried into the game's projection and the nearer of it
    // and the game's own depth is kept.
    static final String MERGE = """
        #version 330 core
        uniform sampler2D earth_Game;
        uniform sampler2D earth_Far;
        uniform mat4 earth_FarInverse;
        uniform mat4 earth_GameProjection;
        in vec2 earth_uv;
        void main() {
            ivec2 texel = ivec2(gl_FragCoord.xy);
            float game = texelFetch(earth_Game, texel, 0).r;
            float far = texelFetch(earth_Far, texel, 0).r;
            float merged = game;
            if (far < 1.0) {
                vec4 view = earth_FarInverse * vec4(vec3(earth_uv, far) * 2.0 - 1.0, 1.0);
                vec4 clip = earth_GameProjection * vec4(view.xyz / view.w, 1.0);
                merged = min(game, clamp(clip.z / clip.w * 0.5 + 0.5, 0.0, 1.0));
            }
            gl_FragDepth = merged;
        }
        """;

    // A view-space point's depth through the game's projection, rounded up to earth_GameSteps
    // steps when those are given.
    static final String GAME_DEPTH = """
        uniform mat4 earth_GameProjection;
        uniform float earth_GameSteps;
        float earth_gameDepth(vec3 view) {
            vec4 clip = earth_GameProjection * vec4(view, 1.0);
            float depth = clamp(clip.z / clip.w * 0.5 + 0.5, 0.0, 1.0);
            return earth_GameSteps > 0.0 ? min(ceil(depth * earth_GameSteps) / earth_GameSteps, 1.0) : depth;
        }
        """;

    /**
     * The far depth at the pixel is turned back into a view distance by the perspective inverse
     * over earth_NearFar. Where far terrain exists, a fragment more than 2 units behind it is
     * discarded. With near 1 and far 100, a far depth of 0.5 (NDC 0) gives front = 200 / 101,
     * about 1.98, so fragments deeper than about 3.98 are dropped. Survivors take their depth
     * through the game's projection, rounded up to 1 / earth_GameSteps: with 4 steps, a depth of
     * 0.3 becomes ceil(1.2) / 4 = 0.5.
     */
    static final String SURFACE = """
        #version 330 core
        uniform sampler2D earth_Far;
        uniform vec2 earth_NearFar;
        in vec3 earth_view;
        uniform mat4 earth_GameProjection;
        uniform float earth_GameSteps;
        float earth_gameDepth(vec3 view) {
            vec4 clip = earth_GameProjection * vec4(view, 1.0);
            float depth = clamp(clip.z / clip.w * 0.5 + 0.5, 0.0, 1.0);
            return earth_GameSteps > 0.0 ? min(ceil(depth * earth_GameSteps) / earth_GameSteps, 1.0) : depth;
        }
        void main() {
            float far = texelFetch(earth_Far, ivec2(gl_FragCoord.xy), 0).r;
            float n = earth_NearFar.x, f = earth_NearFar.y;
            float front = 2.0 * n * f / (f + n - (far * 2.0 - 1.0) * (f - n));
            if (far < 1.0 && -earth_view.z > front + 2.0) discard;
            gl_FragDepth = earth_gameDepth(earth_view);
        }
        """;

    /**
     * Shifts each position by earth_Offset and carries it to view space, then passes that point on
     * as earth_view. SURFACE and DEEPEN work out their depths from earth_view, not from
     * gl_Position.
     */
    static final String DEEPEN_VERTEX = """
        #version 330 core
        layout(location = 0) in vec3 Position;
        uniform mat4 earth_ModelView;
        uniform mat4 earth_Projection;
        uniform vec3 earth_Offset;
        out vec3 earth_view;
        void main() {
            vec4 view = earth_ModelView * vec4(Position + earth_Offset, 1.0);
            earth_view = view.xyz;
            gl_Position = earth_Projection * view;
        }
        """;

    /**
     * Draws only where far terrain exists and the game drew nothing, and drops fragments more than
     * 2 units behind the far bed. step is one float-depth step in view units, with 5.96e-8
     * standing for 2^-24: at distance 10,000 with earth_GameNear 0.05 it is 10^8 × 5.96e-8 / 0.05,
     * about 119. deep is four such steps scaled to z, or the gap down to the bed if that is
     * larger. front inverts the z row of a perspective matrix, P[3][2] / (ndc + P[2][2]), to
     * recover the distance the rounded game depth stands for. The written depth lies deep beyond
     * that distance and is never nearer than the bed.
     */
    static final String DEEPEN = """
        #version 330 core
        uniform sampler2D earth_Game;
        uniform sampler2D earth_Far;
        uniform mat4 earth_Projection;
        uniform float earth_GameNear;
        uniform vec2 earth_NearFar;
        in vec3 earth_view;
        uniform mat4 earth_GameProjection;
        uniform float earth_GameSteps;
        float earth_gameDepth(vec3 view) {
            vec4 clip = earth_GameProjection * vec4(view, 1.0);
            float depth = clamp(clip.z / clip.w * 0.5 + 0.5, 0.0, 1.0);
            return earth_GameSteps > 0.0 ? min(ceil(depth * earth_GameSteps) / earth_GameSteps, 1.0) : depth;
        }
        void main() {
            ivec2 texel = ivec2(gl_FragCoord.xy);
            float bed = texelFetch(earth_Far, texel, 0).r;
            if (bed >= 1.0 || texelFetch(earth_Game, texel, 0).r < 1.0) discard;
            // Far water lies level with the top of its bed's voxel, so it may sit a little behind it.
            float n = earth_NearFar.x, f = earth_NearFar.y;
            float behind = 2.0 * n * f / (f + n - (bed * 2.0 - 1.0) * (f - n));
            if (-earth_view.z > behind + 2.0) discard;
            // The pack's water is tested against this floor through the game's projection (see
            // beginWater), where one step of a float depth spans z * z * 2^-24 / near blocks: a
            // hundred at 10 km. Within a few steps the surface and floor round alike and the
            // water drew on alternate rows and flickered as the camera moved.
            // A least depth of its own read shallow seas deeper far off than near by, a darker
            // ring around the blocks' lighter disk.
            float distance = length(earth_view);
            float surface = -earth_view.z;
            float step = distance * distance * 5.96e-8 / earth_GameNear;
            float deep = max(4.0 * step * surface / distance, behind - surface);
            float game = earth_gameDepth(earth_view) * 2.0 - 1.0;
            float front = earth_GameProjection[3][2] / (game + earth_GameProjection[2][2]);
            vec4 clip = earth_Projection * vec4(earth_view * ((front + deep) / surface), 1.0);
            gl_FragDepth = max(clamp(clip.z / clip.w * 0.5 + 0.5, 0.0, 1.0), bed);
        }
        """;

    // Whether the sun reaches each visible pixel, and how much of the terrain round it rises
    // above it.
    static final String SUN = """
        #version 330 core
        uniform sampler2D earth_Game;
        uniform mat4 earth_Projection;
        uniform mat4 earth_FarInverse;
        uniform vec3 earth_Sun;
        uniform bool earth_SunUp;
        uniform vec3 earth_Up;
        uniform vec2 earth_Focal;
        in vec2 earth_uv;
        out vec2 earth_shadow;

        vec3 earth_view(vec2 uv, float depth) {
            vec4 view = earth_FarInverse * vec4(vec3(uv, depth) * 2.0 - 1.0, 1.0);
            return view.xyz / view.w;
        }

        float earth_sun(vec3 start, float distance, float noise) {
            if (!earth_SunUp) return 0.0;
            start += earth_Sun * (1.0 + 0.004 * distance);
            float t = (2.0 + 0.002 * distance) * (1.0 + noise);
            for (int i = 0; i < 32; i++, t *= 1.3) {
                vec3 at = start + earth_Sun * t;
                vec4 clip = earth_Projection * vec4(at, 1.0);
                if (clip.w <= 0.0) break;
                vec2 uv = clip.xy / clip.w * 0.5 + 0.5;
                if (any(lessThan(uv, vec2(0.0))) || any(greaterThan(uv, vec2(1.0)))) break;
                float other = texture(earth_Game, uv).r;
                if (other >= 1.0) continue;
                float behind = -at.z, front = -earth_view(uv, other).z;
                // Behind far terrain, but not so far behind it that the step passed beyond a ridge.
                if (front < behind - 0.5 - 0.001 * behind && behind - front < 30.0 + 0.3 * t) return 1.0;
            }
            return 0.0;
        }

        // How far the terrain round the pixel rises above it, out to a share of its distance: the
        // ambient light a valley floor or a wall at the foot of a cliff doesn't get.
        float earth_occlusion(vec3 centre, float distance, float noise) {
            float radius = 24.0 + 0.02 * distance, total = 0.0;
            vec2 pixels = earth_Focal * radius / distance;
            for (int i = 0; i < 12; i++) {
                float angle = (float(i) + noise) * 2.39996323;
                float reach = sqrt((float(i) + 0.5) / 12.0);
                vec2 uv = earth_uv + vec2(cos(angle), sin(angle)) * reach * pixels / vec2(textureSize(earth_Game, 0));
                float other = texture(earth_Game, uv).r;
                if (other >= 1.0) continue;
                vec3 step = earth_view(uv, other) - centre;
                float span = length(step);
                if (span < 1.0 || span > 2.0 * radius) continue;
                total += clamp(dot(step, earth_Up) / span - 0.1, 0.0, 1.0);
            }
            return total / 12.0;
        }

        void main() {
            float depth = texelFetch(earth_Game, ivec2(gl_FragCoord.xy), 0).r;
            earth_shadow = vec2(0.0);
            if (depth >= 1.0) return;
            vec3 start = earth_view(earth_uv, depth);
            float distance = length(start);
            // Interleaved noise spreads the steps between neighbouring pixels.
            float noise = fract(52.9829189 * fract(dot(gl_FragCoord.xy, vec2(0.06711056, 0.00583715))));
            earth_shadow = vec2(earth_sun(start, distance, noise), earth_occlusion(start, distance, noise));
        }
        """;

    // Blurs the depth along one direction (earth_Step) among neighbours at a similar distance,
    // keeping the unblurred depth close to the game's blocks where far voxels are large on screen.
    static final String SMOOTH = """
        #version 330 core
        uniform sampler2D earth_Game;
        uniform ivec2 earth_Step;
        uniform vec2 earth_NearFar;
        uniform float earth_Focal;
        uniform float earth_NearReach;
        in vec2 earth_uv;

        float earth_linear(float depth) {
            float n = earth_NearFar.x, f = earth_NearFar.y;
            return 2.0 * n * f / (f + n - (depth * 2.0 - 1.0) * (f - n));
        }

        void main() {
            ivec2 texel = ivec2(gl_FragCoord.xy);
            float centre = texelFetch(earth_Game, texel, 0).r;
            if (centre >= 1.0) {
                gl_FragDepth = centre;
                return;
            }
            float z = earth_linear(centre), sum = z, weights = 1.0;
            ivec2 size = textureSize(earth_Game, 0);
            for (int i = 1; i <= 4; i++) {
                float weight = exp(-float(i * i) / 8.0);
                for (int sign = -1; sign <= 1; sign += 2) {
                    ivec2 at = clamp(texel + earth_Step * i * sign, ivec2(0), size - 1);
                    float other = texelFetch(earth_Game, at, 0).r;
                    if (other >= 1.0) continue;
                    float zo = earth_linear(other);
                    if (abs(zo - z) > 0.03 * z) continue;
                    sum += zo * weight;
                    weights += weight;
                }
            }
            // Close to the game's blocks, where the finest far voxels (two blocks) span plenty of
            // pixels, the steps keep their depth so the pack shadows them step by step as it does
            // the blocks in front (see FarShaders' earth_faceShare); smaller, they're smoothed.
            // Only from the blocks' edge out, as in FarShaders' earth_slopeDepth.
            float steps = smoothstep(2.0, 10.0, earth_Focal * 2.0 / z) * smoothstep(earth_NearReach - 32.0, earth_NearReach - 8.0, z);
            float n = earth_NearFar.x, f = earth_NearFar.y, smoothed = mix(sum / weights, z, steps);
            gl_FragDepth = clamp(((f + n - 2.0 * n * f / smoothed) / (f - n)) * 0.5 + 0.5, 0.0, 1.0);
        }
        """;

    /**
     * A private constructor with no body keeps the class from being instantiated, since its
     * members are all static strings.
     */
    private FarLodShaders() {}
}
