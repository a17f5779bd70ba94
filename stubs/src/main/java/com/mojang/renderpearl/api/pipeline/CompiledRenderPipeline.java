// Stand-in for the host class com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline: not rebuilt; only what the mod calls.
package com.mojang.renderpearl.api.pipeline;

public record CompiledRenderPipeline(RenderPipeline info, boolean isValid) {
}
