// Stand-in for the host class com.mojang.renderpearl.api.pipeline.BlendFunction: not rebuilt; only what the mod calls.
package com.mojang.renderpearl.api.pipeline;

public record BlendFunction(String name) {
    public static final BlendFunction ADDITIVE = new BlendFunction("additive");
}
