#version 150

// The layered cloud bands (CloudVolume.configure sets every uniform below without a null
// check, so each one must stay in use). Each band is a horizontal slab marched along the view
// ray; its density comes from the band's tiling coverage texture (alpha), the large-scale
// weather and two scales of the 3D noise. The result is blended over the scene up to the
// nearest of the scene depth and the far terrain's own depth.

uniform sampler2D Sampler0;    // coverage of band 0 (low)
uniform sampler2D Weather1;    // coverage of band 1 (middle)
uniform sampler2D Weather2;    // coverage of band 2 (high)
uniform sampler2D SceneDepth;  // copy of the game's depth buffer
uniform sampler2D FarDepth;    // far terrain's own depth, read when UseFarDepth is 1
uniform sampler3D NoiseVolume; // 64^3 tiling value noise, on texture unit 5

uniform mat4 SkyInvProjection;
uniform mat4 SkyInvView;
uniform mat4 FarInvProjection;
uniform float UseFarDepth;
uniform float CameraHeight;
uniform vec3 CloudLight;
uniform vec3 SunDirection;
uniform int MarchSteps;
uniform float MaxOpacity;
uniform float Curvature;
// x, z: camera / 1,280,000 blocks; z: time / 768,000 ticks; w: rain, 0 to 0.2
uniform vec4 WeatherPhase;
// Band: height, thickness, period, opacity. Phase: the camera's place in the band's texture.
uniform vec4 Band0;
uniform vec4 Band1;
uniform vec4 Band2;
uniform vec2 Phase0;
uniform vec2 Phase1;
uniform vec2 Phase2;
// The camera over 18,000 and 4,500 blocks, wrapped.
uniform vec3 NoisePhase0;
uniform vec3 NoisePhase1;

in vec2 texCoord;

out vec4 fragColor;

const float FLAT = 2000.0;          // EarthView.FLAT: no drop within this distance
const float MAX_DISTANCE = 96000.0; // clouds fade out towards here
const float NO_DEPTH = 1.0e9;

// The turn of each band's axes, as in CloudField.bands.
const float TURN0 = 0.35;
const float TURN1 = 1.20;
const float TURN2 = -0.6;

float distanceAt(mat4 invProjection, float depth) {
    vec4 p = invProjection * vec4(texCoord * 2.0 - 1.0, depth * 2.0 - 1.0, 1.0);
    return length(p.xyz / p.w);
}

float drop(vec3 offset) {
    float r = max(length(offset.xz) - FLAT, 0.0);
    return Curvature * r * r;
}

// One band along the ray: premultiplied colour and opacity, and where the ray enters it.
vec4 band(vec4 b, vec2 phase, float turn, sampler2D coverage, vec3 dir, float limit,
          float dither, out float entry) {
    entry = NO_DEPTH;
    float thickness = max(b.y, 1.0);
    float low = b.x - 0.5 * thickness;
    float high = b.x + 0.5 * thickness;
    // With curvature the band sinks with distance; widen the slab downwards to match.
    float sag = Curvature * pow(max(limit - FLAT, 0.0), 2.0);
    float from;
    float to;
    if (abs(dir.y) < 1.0e-4) {
        if (CameraHeight < low - sag || CameraHeight > high) return vec4(0.0);
        from = 0.0;
        to = limit;
    } else {
        float a = (low - sag - CameraHeight) / dir.y;
        float c = (high - CameraHeight) / dir.y;
        from = max(min(a, c), 0.0);
        to = min(max(a, c), limit);
    }
    if (from >= to) return vec4(0.0);
    entry = from;

    float steps = float(MarchSteps);
    float stride = (to - from) / steps;
    float cs = cos(turn);
    float sn = sin(turn);
    vec3 sun = normalize(SunDirection);
    float forward = max(dot(dir, sun), 0.0);
    vec4 sum = vec4(0.0);
    for (int i = 0; i < 32; i++) {
        if (i >= MarchSteps || sum.a > 0.99) break;
        float t = from + (float(i) + dither) * stride;
        vec3 p = dir * t;
        float h = (CameraHeight + p.y + drop(p) - low) / thickness;
        if (h < 0.0 || h > 1.0) continue;

        vec2 uv = phase + vec2(cs * p.x - sn * p.z, sn * p.x + cs * p.z) / b.z;
        float cover = texture(coverage, uv).a;
        float weather = texture(NoiseVolume, vec3(WeatherPhase.xy + p.xz / 1280000.0, WeatherPhase.z)).r;
        float detail = 0.65 * texture(NoiseVolume, NoisePhase0 + p / 18000.0).r
                + 0.35 * texture(NoiseVolume, NoisePhase1 + p / 4500.0).r;
        float profile = smoothstep(0.0, 0.25, h) * smoothstep(1.0, 0.55, h);
        float density = clamp((cover + (weather - 0.5) * 0.5 + WeatherPhase.w) * profile
                - (1.0 - detail) * 0.35, 0.0, 1.0);
        if (density <= 0.0) continue;

        float alpha = 1.0 - exp(-density * b.w * 8.0 / thickness * stride);
        alpha *= 1.0 - smoothstep(0.5 * MAX_DISTANCE, MAX_DISTANCE, t);
        // Darker at the base, brighter towards the sun.
        vec3 colour = CloudLight * mix(0.7, 1.0, h) * (0.9 + 0.2 * forward);
        sum.rgb += (1.0 - sum.a) * alpha * colour;
        sum.a += (1.0 - sum.a) * alpha;
    }
    return sum;
}

vec4 over(vec4 front, vec4 back) {
    return vec4(front.rgb + (1.0 - front.a) * back.rgb, front.a + (1.0 - front.a) * back.a);
}

void main() {
    vec4 onRay = SkyInvProjection * vec4(texCoord * 2.0 - 1.0, 0.0, 1.0);
    vec3 dir = normalize((SkyInvView * vec4(onRay.xyz / onRay.w, 0.0)).xyz);

    float depth = texture(SceneDepth, texCoord).r;
    float limit = depth < 1.0 ? distanceAt(SkyInvProjection, depth) : MAX_DISTANCE;
    if (UseFarDepth > 0.5) {
        float farDepth = texture(FarDepth, texCoord).r;
        if (farDepth < 1.0) limit = min(limit, distanceAt(FarInvProjection, farDepth));
    }
    limit = min(limit, MAX_DISTANCE);

    // A per-pixel offset of the first sample hides the banding of the steps.
    float dither = fract(52.9829189 * fract(dot(gl_FragCoord.xy, vec2(0.06711056, 0.00583715))));

    float e0;
    float e1;
    float e2;
    vec4 c0 = band(Band0, Phase0, TURN0, Sampler0, dir, limit, dither, e0);
    vec4 c1 = band(Band1, Phase1, TURN1, Weather1, dir, limit, dither, e1);
    vec4 c2 = band(Band2, Phase2, TURN2, Weather2, dir, limit, dither, e2);

    // Composite front to back, nearest band first.
    vec4 tc;
    float te;
    if (e1 < e0) { tc = c0; c0 = c1; c1 = tc; te = e0; e0 = e1; e1 = te; }
    if (e2 < e1) { tc = c1; c1 = c2; c2 = tc; te = e1; e1 = e2; e2 = te; }
    if (e1 < e0) { tc = c0; c0 = c1; c1 = tc; te = e0; e0 = e1; e1 = te; }
    vec4 sum = over(over(c0, c1), c2);

    float alpha = min(sum.a, MaxOpacity);
    if (alpha < 0.002) discard;
    fragColor = vec4(sum.rgb / max(sum.a, 1.0e-4), alpha);
}
