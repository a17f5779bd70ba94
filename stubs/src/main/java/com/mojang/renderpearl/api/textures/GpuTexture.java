// Stand-in for the host class com.mojang.renderpearl.api.textures.GpuTexture: not rebuilt; only what the mod calls.
package com.mojang.renderpearl.api.textures;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

/** Holds the texels of mip level 0, as the bytes R, G, B, A of each texel. */
public class GpuTexture {
    private final GpuFormat format;
    private final int width;
    private final int height;
    private final byte[] texels;

    public GpuTexture(String label, int usage, GpuFormat format, int width, int height, int depthOrLayers, int mipLevels) {
        this.format = format;
        this.width = width;
        this.height = height;
        this.texels = new byte[width * height * format.blockSize()];
    }

    public GpuFormat getFormat() {
        return format;
    }

    public int getWidth(int mip) {
        return Math.max(1, width >> mip);
    }

    public int getHeight(int mip) {
        return Math.max(1, height >> mip);
    }

    public void write(NativeImage image) {
        int w = Math.min(width, image.getWidth()), h = Math.min(height, image.getHeight());
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int argb = image.getPixel(x, y), i = (y * width + x) * format.blockSize();
                texels[i] = (byte) (argb >> 16);
                texels[i + 1] = (byte) (argb >> 8);
                texels[i + 2] = (byte) argb;
                texels[i + 3] = (byte) (argb >>> 24);
            }
        }
    }

    /** Copies level 0 into the buffer; other levels are not kept. */
    public void copyInto(GpuBuffer buffer, long offset, int mip) {
        if (mip != 0) return;
        try (GpuBufferSlice.MappedView view = buffer.map(false, true)) {
            view.data().position(Math.toIntExact(offset));
            view.data().put(texels, 0, Math.min(texels.length, view.data().remaining()));
        }
    }
}
