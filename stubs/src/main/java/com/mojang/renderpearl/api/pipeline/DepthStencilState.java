// Stand-in for the host class com.mojang.renderpearl.api.pipeline.DepthStencilState: not rebuilt; only what the mod calls.
package com.mojang.renderpearl.api.pipeline;

public record DepthStencilState(CompareOp depthTest, boolean writeDepth) {
}
