// Stand-in for the host class net.minecraft.client.renderer.RenderPipelines: not rebuilt; only what the mod calls.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

public class RenderPipelines {
    public static final RenderPipeline.Snippet ENTITY_NO_LIGHTMAP_SNIPPET = new RenderPipeline.Snippet("entity_no_lightmap");
    public static final RenderPipeline.Snippet EYES_SNIPPET = new RenderPipeline.Snippet("eyes");
    public static final RenderPipeline.Snippet OIT_ENTITY_SNIPPET = new RenderPipeline.Snippet("oit_entity");
}
