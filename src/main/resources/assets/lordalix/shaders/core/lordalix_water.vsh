#version 150

// Far water in the block vertex format (POSITION_COLOR_TEXTURE_LIGHT_NORMAL), drawn like the
// translucent layer. Past EarthView.FLAT blocks the surface drops by EarthCurvature * r^2 with the
// horizontal distance r from the camera, so the horizon bends away; EarthCurvature 0 keeps it flat.

in vec3 Position;
in vec4 Color;
in vec2 UV0;
in ivec2 UV2;

uniform sampler2D Sampler2;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform vec3 ChunkOffset;
uniform int FogShape;
uniform float EarthCurvature;

out float vertexDistance;
out vec4 vertexColor;
out vec2 texCoord0;

const float FLAT = 2000.0;

void main() {
    vec3 pos = Position + ChunkOffset;
    float r = max(length(pos.xz) - FLAT, 0.0);
    pos.y -= EarthCurvature * r * r;
    gl_Position = ProjMat * ModelViewMat * vec4(pos, 1.0);

    vertexDistance = FogShape == 0 ? length(pos) : max(length(pos.xz), abs(pos.y));
    vec2 light = clamp(vec2(UV2) / 256.0, vec2(0.5 / 16.0), vec2(15.5 / 16.0));
    vertexColor = Color * texture(Sampler2, light);
    texCoord0 = UV0;
}
