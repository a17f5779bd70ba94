// Stand-in for the host class com.mojang.renderpearl.api.textures.GpuTextureView: not rebuilt; only what the mod calls.
package com.mojang.renderpearl.api.textures;

public class GpuTextureView {
    private final GpuTexture texture;

    public GpuTextureView(GpuTexture texture) {
        this.texture = texture;
    }

    public GpuTexture texture() {
        return texture;
    }
}
