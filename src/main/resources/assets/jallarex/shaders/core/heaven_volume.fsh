#version 330

// The ascension's sky at half size: clouds from the noise atlas with a hole above the centre,
// a beam down through it and a halo, marched along each pixel's view ray up to the scene depth.

uniform sampler2D DepthSampler;
uniform sampler2D NoiseSampler;

layout(std140) uniform HeavenInfo {
    mat4 InverseViewProjection;
    vec4 CenterTime;    // centre relative to the camera, time
    vec4 Shape;         // clouds, hole, beam, beam reach
    vec4 Sizes;         // cloud radius, cloud height, beam height, beam radius
    vec4 Darkness;      // viewer darkness, darkness, falloff, halo
    vec4 HaloDepth;     // halo relative to the camera, 1 when clip depth runs from 0 to 1
};

in vec2 texCoord;
out vec4 fragColor;

// One 32³ slice of the tiled atlas: 8 across, 4 down, each with a one-texel rim.
float noise(vec3 p) {
    vec3 q = fract(p);
    float slice = floor(q.z * 32.0);
    vec2 cell = vec2(mod(slice, 8.0), floor(slice / 8.0));
    vec2 uv = (cell * 34.0 + 1.0 + q.xy * 32.0) / vec2(272.0, 136.0);
    return texture(NoiseSampler, uv).r;
}

void main() {
    float depth = texture(DepthSampler, texCoord).r;
    float clipZ = HaloDepth.w > 0.5 ? depth : depth * 2.0 - 1.0;
    vec4 far = InverseViewProjection * vec4(texCoord * 2.0 - 1.0, clipZ, 1.0);
    vec3 end = far.xyz / far.w;
    float reach = min(length(end), 256.0);
    vec3 dir = normalize(end);

    vec3 light = vec3(0.0);
    float alpha = 0.0;
    for (int i = 0; i < 24 && alpha < 0.98; i++) {
        float t = (float(i) + 0.5) / 24.0 * reach;
        vec3 p = dir * t - CenterTime.xyz;
        float across = length(p.xz);
        // a slab of cloud around the centre's height, opened by the hole
        float slab = 1.0 - smoothstep(0.0, Sizes.y, abs(p.y - Sizes.y));
        float open = smoothstep(Shape.y * Sizes.x * 0.3, Shape.y * Sizes.x * 0.3 + 4.0, across);
        float cloud = Shape.x * slab * open * smoothstep(0.45, 0.8, noise(p / 64.0 + vec3(CenterTime.w * 0.002)));
        float beam = Shape.z * (1.0 - smoothstep(0.0, Sizes.w, across)) * step(p.y, Sizes.z * Shape.w) * step(0.0, p.y);
        float density = clamp(cloud * 0.25 + beam * 0.05, 0.0, 1.0);
        light += (1.0 - alpha) * density * mix(vec3(1.0, 0.95, 0.85), vec3(1.0), beam);
        alpha += (1.0 - alpha) * density;
    }
    float halo = Darkness.w * exp(-length(cross(dir, HaloDepth.xyz)) * 2.0) * step(0.0, dot(dir, HaloDepth.xyz));
    fragColor = vec4(light + vec3(1.0, 0.9, 0.6) * halo, clamp(alpha + halo, 0.0, 1.0));
}
