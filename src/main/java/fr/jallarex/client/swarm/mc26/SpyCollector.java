/*
 * Stands in for the queued renderer collector and turns each submit straight into geometry. The
 * geometry goes into the draw target's buffer for that submit's render type. A renderer given this
 * collector has therefore finished drawing by the time its call returns, so the caller can read
 * what it produced at once. Only model, model part and custom geometry submits are handled here.
 */
package fr.jallarex.client.swarm.mc26;

import com.mojang.blaze3d.vertex.PoseStack;

import fr.jallarex.client.render.DrawTarget;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * A {@link SubmitNodeCollector} that draws each submit into a {@link DrawTarget} at once instead of queueing it, so
 * what a renderer submits can be captured right after the call.
 */
final class SpyCollector implements SubmitNodeCollector {

    /**
     * Supplies one buffer per render type, and every submit writes into the buffer returned for
     * its type.
     */
    private final DrawTarget out;

    SpyCollector(DrawTarget out) {
        this.out = out;
    }

    @Override
    public <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType type, int light, int overlay, int color) {
        // The model is posed for this state first, as the queued path would before drawing it.
        model.setupAnim(state);
        model.renderToBuffer(pose, out.buffer(type), light, overlay, color);
    }

    @Override
    public void submitModelPart(ModelPart part, PoseStack pose, RenderType type, int light, int overlay) {
        // No animation setup happens here, so the part is drawn in whatever pose it already holds.
        part.render(pose, out.buffer(type), light, overlay);
    }

    @Override
    public void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer renderer) {
        // The pose is read now, while the caller's stack still holds it.
        renderer.render(pose.last(), out.buffer(type));
    }
}
