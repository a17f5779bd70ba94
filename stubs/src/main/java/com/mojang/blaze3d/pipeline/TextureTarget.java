// Stand-in for the host class com.mojang.blaze3d.pipeline.TextureTarget: not rebuilt; only what the mod calls.
package com.mojang.blaze3d.pipeline;

import com.mojang.renderpearl.api.GpuFormat;

public class TextureTarget extends RenderTarget {
    /** A null depth format makes a target without depth. */
    public TextureTarget(String label, int width, int height, GpuFormat colorFormat, GpuFormat depthFormat) {
        super(label, colorFormat, depthFormat);
        resize(width, height);
    }
}
