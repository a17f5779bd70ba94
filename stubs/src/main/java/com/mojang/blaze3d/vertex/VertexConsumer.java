// Stand-in for the host class com.mojang.blaze3d.vertex.VertexConsumer: not rebuilt; only what the mod calls.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.QuadInstance;

import org.joml.Vector3f;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int r, int g, int b, int a);

    VertexConsumer setColor(int argb);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setUv1(int u, int v);

    VertexConsumer setUv2(int u, int v);

    VertexConsumer setUv3(float u, float v);

    VertexConsumer setNormal(float x, float y, float z);

    VertexConsumer setLineWidth(float width);

    default void addVertex(float x, float y, float z, int argb, float u, float v, int overlay, int light,
                           float nx, float ny, float nz) {
        addVertex(x, y, z).setColor(argb).setUv(u, v).setUv1(overlay & 0xFFFF, overlay >>> 16)
            .setUv2(light & 0xFFFF, light >>> 16).setNormal(nx, ny, nz);
    }

    /** Writes the quad's four corners, moved by the pose, with the instance's colour and light. */
    default void putBakedQuad(PoseStack.Pose pose, BakedQuad quad, QuadInstance instance) {
        Vector3f normal = pose.normal().transform(new Vector3f(quad.direction().getStepX(),
            quad.direction().getStepY(), quad.direction().getStepZ())).normalize();
        Vector3f corner = new Vector3f();
        for (int i = 0; i < 4; i++) {
            pose.pose().transformPosition(quad.x(i), quad.y(i), quad.z(i), corner);
            addVertex(corner.x, corner.y, corner.z, instance.color(i), quad.u(i), quad.v(i),
                instance.overlay(), instance.light(i), normal.x, normal.y, normal.z);
        }
    }
}
