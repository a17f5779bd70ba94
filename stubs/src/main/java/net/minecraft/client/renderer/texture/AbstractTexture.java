// Stand-in for the host class net.minecraft.client.renderer.texture.AbstractTexture: not rebuilt; only what the mod calls.
package net.minecraft.client.renderer.texture;

import com.mojang.renderpearl.api.textures.GpuTexture;

public abstract class AbstractTexture {
    protected GpuTexture texture;

    public GpuTexture getTexture() {
        return texture;
    }
}
