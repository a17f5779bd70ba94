package fr.jallarex.client.render.mc26;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fr.jallarex.client.render.DrawTarget;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * A {@link DrawTarget} that records whatever is rendered into it, one vertex recording per render type, ready to be
 * submitted as custom geometry.
 * <p>
 * {@link #begin()} recycles the recordings from last frame; {@link #submit(SubmitNodeCollector, PoseStack)} hands the
 * recordings to the collector, which replays each into its own buffer.
 */
public final class SubmittedTarget implements DrawTarget {

    /** One recording per render type — lookup cost is constant, and the list keeps first-use order. */
    private final Map<RenderType, VertexRecording> byType = new IdentityHashMap<>();
    private final List<VertexRecording> order = new ArrayList<>();

    public void begin() {
        for (VertexRecording recording : order) recording.clear();
        // byType keeps its recordings across frames, so their arrays are reused. Only their
        // contents and this frame's order are reset.
        order.clear();
    }

    @Override
    public VertexConsumer buffer(RenderType type) {
        VertexRecording recording = byType.computeIfAbsent(type, t -> new VertexRecording());
        // Empty and not yet listed means first use this frame. A non-empty recording is always
        // already in order, since begin() clears every listed one.
        if (recording.isEmpty() && !order.contains(recording)) {
            recording.type = type;
            order.add(recording);
        }
        return recording;
    }

    /** Submit everything recorded this frame as custom geometry with {@code poseStack}. */
    public void submit(SubmitNodeCollector collector, PoseStack poseStack) {
        for (VertexRecording recording : order) {
            // A type asked for but never written to is skipped.
            if (recording.isEmpty()) continue;
            collector.submitCustomGeometry(poseStack, recording.type, (pose, buffer) -> recording.replay(buffer));
        }
    }
}
