// Stand-in for the host class com.mojang.renderpearl.api.pipeline.ColorTargetState: not rebuilt; only what the mod calls.
package com.mojang.renderpearl.api.pipeline;

/** A null blend writes the colour as it is. */
public record ColorTargetState(BlendFunction blend) {
    public static final ColorTargetState DEFAULT = new ColorTargetState(null);
}
