// Stand-in for the host class com.mojang.renderpearl.api.pipeline.UniformType: not rebuilt; only what the mod calls.
package com.mojang.renderpearl.api.pipeline;

public enum UniformType {
    UNIFORM_BUFFER,
    COMBINED_IMAGE_SAMPLER
}
