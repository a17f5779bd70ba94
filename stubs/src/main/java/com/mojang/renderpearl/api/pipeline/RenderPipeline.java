// Stand-in for the host class com.mojang.renderpearl.api.pipeline.RenderPipeline: not rebuilt; only what the mod calls.
package com.mojang.renderpearl.api.pipeline;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

public class RenderPipeline {
    public final List<Snippet> snippets;
    public final Identifier location;
    public final String vertexShader;
    public final Identifier fragmentShader;
    public final List<String> shaderDefines;
    public final List<BindGroupLayout> bindGroupLayouts;
    public final PrimitiveTopology primitiveTopology;
    public final ColorTargetState colorTargetState;
    public final DepthStencilState depthStencilState;

    private RenderPipeline(Builder b) {
        snippets = List.copyOf(b.snippets);
        location = b.location;
        vertexShader = b.vertexShader;
        fragmentShader = b.fragmentShader;
        shaderDefines = List.copyOf(b.shaderDefines);
        bindGroupLayouts = List.copyOf(b.bindGroupLayouts);
        primitiveTopology = b.primitiveTopology;
        colorTargetState = b.colorTargetState;
        depthStencilState = b.depthStencilState;
    }

    public static Builder builder(Snippet... snippets) {
        Builder builder = new Builder();
        builder.snippets.addAll(List.of(snippets));
        return builder;
    }

    /** A named part several pipelines start from. */
    public record Snippet(String name) {
    }

    public static class Builder {
        private final List<Snippet> snippets = new ArrayList<>();
        private final List<String> shaderDefines = new ArrayList<>();
        private final List<BindGroupLayout> bindGroupLayouts = new ArrayList<>();
        private Identifier location;
        private String vertexShader;
        private Identifier fragmentShader;
        private PrimitiveTopology primitiveTopology = PrimitiveTopology.TRIANGLES;
        private ColorTargetState colorTargetState = ColorTargetState.DEFAULT;
        private DepthStencilState depthStencilState;

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(String shader) {
            this.vertexShader = shader;
            return this;
        }

        public Builder withFragmentShader(Identifier shader) {
            this.fragmentShader = shader;
            return this;
        }

        public Builder withShaderDefine(String define) {
            shaderDefines.add(define);
            return this;
        }

        public Builder withBindGroupLayout(BindGroupLayout layout) {
            bindGroupLayouts.add(layout);
            return this;
        }

        public Builder withPrimitiveTopology(PrimitiveTopology topology) {
            this.primitiveTopology = topology;
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            this.colorTargetState = state;
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            this.depthStencilState = state;
            return this;
        }

        public RenderPipeline build() {
            return new RenderPipeline(this);
        }
    }
}
