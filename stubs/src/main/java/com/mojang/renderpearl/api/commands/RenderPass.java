// Stand-in for the host class com.mojang.renderpearl.api.commands.RenderPass: not rebuilt; only what the mod calls.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.LinkedHashMap;
import java.util.Map;

/** Records what it is given; draws nothing. */
public class RenderPass implements AutoCloseable {
    public final String label;
    public final GpuTextureView color;
    public final GpuTextureView depth;
    public CompiledRenderPipeline pipeline;
    /** Bound uniforms by name: a GpuBuffer, or a GpuTextureView. */
    public final Map<String, Object> uniforms = new LinkedHashMap<>();
    public int drawnVertices;
    public boolean closed;

    RenderPass(String label, GpuTextureView color, GpuTextureView depth) {
        this.label = label;
        this.color = color;
        this.depth = depth;
    }

    public void setPipeline(CompiledRenderPipeline pipeline) {
        this.pipeline = pipeline;
    }

    public void setUniform(String name, GpuBuffer buffer) {
        uniforms.put(name, buffer);
    }

    public void setUniform(String name, GpuTextureView view, GpuSampler sampler) {
        uniforms.put(name, view);
    }

    public void draw(int vertexCount, int instanceCount, int firstVertex, int firstInstance) {
        drawnVertices += vertexCount * instanceCount;
    }

    @Override
    public void close() {
        closed = true;
    }
}
