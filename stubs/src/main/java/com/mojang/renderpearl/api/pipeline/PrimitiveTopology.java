// Stand-in for the host class com.mojang.renderpearl.api.pipeline.PrimitiveTopology: not rebuilt; only what the mod calls.
package com.mojang.renderpearl.api.pipeline;

public enum PrimitiveTopology {
    TRIANGLES
}
