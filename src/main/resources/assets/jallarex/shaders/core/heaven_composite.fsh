#version 330

// The ascension's sky over the scene: the scene darkened, with the half-size volume added.

uniform sampler2D SceneSampler;
uniform sampler2D DepthSampler;
uniform sampler2D VolumeSampler;

layout(std140) uniform HeavenInfo {
    mat4 InverseViewProjection;
    vec4 CenterTime;
    vec4 Shape;
    vec4 Sizes;
    vec4 Darkness;      // viewer darkness, darkness, falloff, halo
    vec4 HaloDepth;
};

in vec2 texCoord;
out vec4 fragColor;

void main() {
    vec3 scene = texture(SceneSampler, texCoord).rgb;
    float depth = texture(DepthSampler, texCoord).r;
    // The sky (far depth) darkens fully, near things less, by the falloff.
    float dark = Darkness.x * pow(depth, Darkness.z);
    vec4 volume = texture(VolumeSampler, texCoord);
    fragColor = vec4(scene * (1.0 - dark) * (1.0 - volume.a) + volume.rgb, 1.0);
}
