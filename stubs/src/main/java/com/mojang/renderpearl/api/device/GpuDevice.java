// Stand-in for the host class com.mojang.renderpearl.api.device.GpuDevice: not rebuilt; only what the mod calls.
package com.mojang.renderpearl.api.device;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

/** A device with no GPU behind it: it hands out plain holders. */
public class GpuDevice {
    private final DeviceInfo info = new DeviceInfo(true);
    private final Map<RenderPipeline, CompiledRenderPipeline> compiled = new IdentityHashMap<>();
    /** Every pass opened on this device, in order. */
    public final List<RenderPass> passes = new ArrayList<>();
    // A shader's source by its id and kind ("vsh", "fsh"), null when missing; none before the first shader reload.
    private BiFunction<Identifier, String, String> shaders = (id, kind) -> null;

    public DeviceInfo getDeviceInfo() {
        return info;
    }

    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder(passes);
    }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) {
        return new GpuBuffer(label, usage, size);
    }

    public GpuTexture createTexture(Supplier<String> label, int usage, GpuFormat format, int width, int height,
                                    int depthOrLayers, int mipLevels) {
        return new GpuTexture(label.get(), usage, format, width, height, depthOrLayers, mipLevels);
    }

    public GpuTextureView createTextureView(GpuTexture texture) {
        return new GpuTextureView(texture);
    }

    /** Compiles once per pipeline; a pipeline whose vertex or fragment shader source is missing compiles invalid. */
    public CompiledRenderPipeline precompilePipeline(RenderPipeline pipeline) {
        return compiled.computeIfAbsent(pipeline, p -> new CompiledRenderPipeline(p, p.vertexShader != null && p.fragmentShader != null
            && shaders.apply(Identifier.parse(p.vertexShader), "vsh") != null && shaders.apply(p.fragmentShader, "fsh") != null));
    }

    /** The shaders were reloaded: pipelines compile again from the new sources. */
    public void clearPipelineCache(BiFunction<Identifier, String, String> shaders) {
        this.shaders = shaders;
        compiled.clear();
    }
}
