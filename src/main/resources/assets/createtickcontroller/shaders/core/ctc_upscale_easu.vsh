#version 150

in vec3 Position;

out vec2 texCoord;

// Full-screen quad: the BLIT_SCREEN vertices span 0..1.
void main() {
    gl_Position = vec4(Position.xy * 2.0 - 1.0, 0.0, 1.0);
    texCoord = Position.xy;
}
