// Stand-in for the host class net.minecraft.client.renderer.oit.OitPipelineSet: not rebuilt; only what the mod calls.
package net.minecraft.client.renderer.oit;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

public record OitPipelineSet(String name, RenderPipeline pipeline) {
    public static Builder builder(String name, RenderPipeline.Builder pipeline) {
        return new Builder(name, pipeline);
    }

    public record Builder(String name, RenderPipeline.Builder pipeline) {
        public OitPipelineSet build() {
            return new OitPipelineSet(name, pipeline.build());
        }
    }
}
