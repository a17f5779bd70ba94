package fr.jallarex.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderType;

/** Supplies the buffer for a render type. */
@FunctionalInterface
public interface DrawTarget {
    /**
     * May be called several times per draw, once for each render type used.
     */
    VertexConsumer buffer(RenderType type);
}
