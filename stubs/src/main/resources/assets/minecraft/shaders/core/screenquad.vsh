#version 330

// Stand-in for the game's full-screen vertex shader: three vertices, no buffer, one triangle covering the screen.

out vec2 texCoord;

void main() {
    vec2 corner = vec2(float((gl_VertexID << 1) & 2), float(gl_VertexID & 2));
    texCoord = corner;
    gl_Position = vec4(corner * 2.0 - 1.0, 0.0, 1.0);
}
