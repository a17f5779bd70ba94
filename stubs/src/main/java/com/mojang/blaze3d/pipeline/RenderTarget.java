// Stand-in for the host class com.mojang.blaze3d.pipeline.RenderTarget: not rebuilt; only what the mod calls.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public abstract class RenderTarget {
    public int width;
    public int height;
    private final String label;
    private final GpuFormat colorFormat;
    private final GpuFormat depthFormat;
    private GpuTextureView color;
    private GpuTextureView depth;
    /** Times a colour copy landed in this target. */
    public int colorCopies;

    protected RenderTarget(String label, GpuFormat colorFormat, GpuFormat depthFormat) {
        this.label = label;
        this.colorFormat = colorFormat;
        this.depthFormat = depthFormat;
    }

    /**
     * Old textures are replaced without being closed; Minecraft's resize destroys the old buffers
     * before creating new ones.
     */
    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        GpuDevice device = RenderSystem.getDevice();
        GpuTexture colorTexture = device.createTexture(() -> label + " color", 15, colorFormat, width, height, 1, 1);
        color = device.createTextureView(colorTexture);
        if (depthFormat != null) {
            GpuTexture depthTexture = device.createTexture(() -> label + " depth", 15, depthFormat, width, height, 1, 1);
            depth = device.createTextureView(depthTexture);
        }
    }

    public void copyColorFrom(RenderTarget other) {
        colorCopies++;
    }

    public GpuTextureView getColorTextureView() {
        return color;
    }

    public GpuTextureView getDepthTextureView() {
        return depth;
    }
}
