// Stand-in for the host class com.mojang.blaze3d.systems.RenderSystem: not rebuilt; only what the mod calls.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

public class RenderSystem {
    /**
     * Made when the class loads, so getDevice never fails, unlike the game, which throws before
     * the device is initialised.
     */
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final SamplerCache SAMPLERS = new SamplerCache();

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLERS;
    }

    /** The compiled pipeline, or null when it failed to compile. */
    public static CompiledRenderPipeline getCompiledPipelineNullable(RenderPipeline pipeline) {
        CompiledRenderPipeline compiled = DEVICE.precompilePipeline(pipeline);
        return compiled.isValid() ? compiled : null;
    }
}
