#version 150

// The layered clouds' full-screen pass (CloudVolume.draw): four corners at clip-space +-1
// with UVs 0 to 1, format POSITION_TEXTURE_COLOR. The colour is always white and unused.

in vec3 Position;
in vec2 UV0;

out vec2 texCoord;

void main() {
    gl_Position = vec4(Position.xy, 0.0, 1.0);
    texCoord = UV0;
}
