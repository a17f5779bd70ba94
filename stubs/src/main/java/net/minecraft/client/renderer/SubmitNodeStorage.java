// Stand-in for the host class net.minecraft.client.renderer.SubmitNodeStorage: not rebuilt; only what the mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;

/** The frame's collector: it queues each submit with a copy of its pose, and draws them on {@link #render}. */
public class SubmitNodeStorage implements SubmitNodeCollector {
    /** {@code what}: the Model or ModelPart submitted, or null for custom geometry. */
    public record Submit(RenderType type, PoseStack pose, SubmitNodeCollector.CustomGeometryRenderer draw, Object what) {
    }

    public final List<Submit> submits = new ArrayList<>();

    private static PoseStack copy(PoseStack pose) {
        PoseStack copy = new PoseStack();
        copy.last().pose().set(pose.last().pose());
        copy.last().normal().set(pose.last().normal());
        return copy;
    }

    @Override
    public <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType type, int light, int overlay, int color) {
        PoseStack at = copy(pose);
        submits.add(new Submit(type, at, (p, out) -> {
            model.setupAnim(state);
            model.renderToBuffer(at, out, light, overlay, color);
        }, model));
    }

    @Override
    public void submitModelPart(ModelPart part, PoseStack pose, RenderType type, int light, int overlay) {
        PoseStack at = copy(pose);
        submits.add(new Submit(type, at, (p, out) -> part.render(at, out, light, overlay), part));
    }

    @Override
    public void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer renderer) {
        submits.add(new Submit(type, copy(pose), renderer, null));
    }

    /** Draws every queued submit into the buffer of its type, then empties the queue. */
    public void render(Function<RenderType, VertexConsumer> buffers) {
        for (Submit submit : submits) submit.draw().render(submit.pose().last(), buffers.apply(submit.type()));
        submits.clear();
    }
}
