// Stand-in for the host class com.mojang.renderpearl.api.commands.CommandEncoder: not rebuilt; only what the mod calls.
package com.mojang.renderpearl.api.commands;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

public class CommandEncoder {
    /** The passes opened on the device, in order. */
    public final List<RenderPass> passes;

    public CommandEncoder(List<RenderPass> passes) {
        this.passes = passes;
    }

    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, Optional<GpuTextureView> depth) {
        RenderPass pass = new RenderPass(label.get(), color, depth.orElse(null));
        passes.add(pass);
        return pass;
    }

    public void writeToTexture(GpuTexture texture, NativeImage image) {
        texture.write(image);
    }

    /** Copies mip level {@code mip} into {@code buffer} at {@code offset}; the copy is done at once, then {@code done} runs. */
    public void copyTextureToBuffer(GpuTexture texture, GpuBuffer buffer, long offset, Runnable done, int mip) {
        texture.copyInto(buffer, offset, mip);
        done.run();
    }
}
