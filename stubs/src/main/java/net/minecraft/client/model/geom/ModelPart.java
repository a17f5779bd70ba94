// Stand-in for the host class net.minecraft.client.model.geom.ModelPart: not rebuilt; only what the mod calls.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Boxes and child parts around a pivot; sizes in pixels (1/16 block), y up. */
public final class ModelPart {
    public float x, y, z;
    public float xRot, yRot, zRot;
    public boolean visible = true;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        // A missing name throws IllegalArgumentException here, where the game's ModelPart throws
        // NoSuchElementException.
        if (child == null) throw new IllegalArgumentException("no child part " + name);
        return child;
    }

    public void translateAndRotate(PoseStack pose) {
        pose.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0 || yRot != 0 || zRot != 0) pose.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
    }

    public void render(PoseStack pose, VertexConsumer out, int light, int overlay) {
        render(pose, out, light, overlay, -1);
    }

    public void render(PoseStack pose, VertexConsumer out, int light, int overlay, int color) {
        if (!visible) return;
        pose.pushPose();
        translateAndRotate(pose);
        for (Cube cube : cubes) cube.emit(pose.last(), out, light, overlay, color);
        for (ModelPart child : children.values()) child.render(pose, out, light, overlay, color);
        pose.popPose();
    }

    /** A box from (x, y, z) of size (w, h, d), textured from (u, v) of a texture of texW × texH pixels. */
    public record Cube(int u, int v, float x, float y, float z, float w, float h, float d, float texW, float texH) {
        void emit(PoseStack.Pose pose, VertexConsumer out, int light, int overlay, int color) {
            float[] min = {x / 16, y / 16, z / 16}, max = {(x + w) / 16, (y + h) / 16, (z + d) / 16};
            Vector3f p = new Vector3f(), n = new Vector3f();
            for (Direction face : Direction.values()) {
                // The usual box layout: top and bottom in the first row, the four sides below them.
                float[] r = switch (face) {
                    case UP -> new float[] {u + d, v, u + d + w, v + d};
                    case DOWN -> new float[] {u + d + w, v, u + d + 2 * w, v + d};
                    case WEST -> new float[] {u, v + d, u + d, v + d + h};
                    case NORTH -> new float[] {u + d, v + d, u + d + w, v + d + h};
                    case EAST -> new float[] {u + d + w, v + d, u + 2 * d + w, v + d + h};
                    case SOUTH -> new float[] {u + 2 * d + w, v + d, u + 2 * d + 2 * w, v + d + h};
                };
                BakedQuad quad = BakedQuad.face(face, min, max, r[0] / texW, r[1] / texH, r[2] / texW, r[3] / texH, null);
                pose.normal().transform(face.getStepX(), face.getStepY(), face.getStepZ(), n).normalize();
                for (int i = 0; i < 4; i++) {
                    pose.pose().transformPosition(quad.x(i), quad.y(i), quad.z(i), p);
                    out.addVertex(p.x, p.y, p.z, color, quad.u(i), quad.v(i), overlay, light, n.x, n.y, n.z);
                }
            }
        }
    }
}
