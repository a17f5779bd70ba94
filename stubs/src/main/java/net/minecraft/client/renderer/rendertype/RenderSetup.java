// Stand-in for the host class net.minecraft.client.renderer.rendertype.RenderSetup: not rebuilt; only what the mod calls.
package net.minecraft.client.renderer.rendertype;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.oit.OitPipelineSet;
import net.minecraft.resources.Identifier;

public class RenderSetup {
    public final RenderPipeline pipeline;
    public final Map<String, TextureBinding> textures;
    public final OitPipelineSet oitPipelines;
    public final boolean sortOnUpload;

    private RenderSetup(Builder b) {
        pipeline = b.pipeline;
        textures = Map.copyOf(b.textures);
        oitPipelines = b.oitPipelines;
        sortOnUpload = b.sortOnUpload;
    }

    public static Builder builder(RenderPipeline pipeline) {
        return new Builder(pipeline);
    }

    public static record TextureBinding(Identifier location) {
    }

    public static class Builder {
        private final RenderPipeline pipeline;
        private final Map<String, TextureBinding> textures = new LinkedHashMap<>();
        private OitPipelineSet oitPipelines;
        private boolean sortOnUpload;

        private Builder(RenderPipeline pipeline) {
            this.pipeline = pipeline;
        }

        public Builder setOitPipelines(OitPipelineSet oitPipelines) {
            this.oitPipelines = oitPipelines;
            return this;
        }

        public Builder withTexture(String sampler, Identifier texture) {
            textures.put(sampler, new TextureBinding(texture));
            return this;
        }

        public Builder sortOnUpload() {
            sortOnUpload = true;
            return this;
        }

        public RenderSetup createRenderSetup() {
            return new RenderSetup(this);
        }
    }
}
