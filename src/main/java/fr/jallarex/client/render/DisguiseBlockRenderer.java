/*
 * Draws a disguise's block model at its block position, and draws a fluid surface's quads face by
 * face around a source block. Both work in coordinates relative to the camera. drawFluid keeps a
 * per-cell cache of the terrain overlay test in a reused byte array and skips faces turned away
 * from the camera. It requests a buffer only once a face is actually drawn, and applies the view
 * rotation when one is available.
 */
package fr.jallarex.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fr.jallarex.client.disguise.FluidSurface;
import fr.jallarex.client.render.mc26.BlockModels;
import fr.jallarex.network.Disguise;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws a disguise's block model and the fluid surface it carries.
 */
public final class DisguiseBlockRenderer {

    /// Scratch vectors reused for each vertex.
    private final Vector3f corner = new Vector3f();
    /**
     * Every fluid vertex starts with a straight-up normal; only the view normal matrix, when
     * present, changes it.
     */
    private final Vector3f normal = new Vector3f();
    /// Per cell: unknown yet, drawn by the terrain overlay, or drawn here.
    private byte[] inTerrain = new byte[0];

    /**
     * UNKNOWN must stay 0, since a newly allocated array already reads as UNKNOWN.
     */
    private static final byte UNKNOWN = 0;
    private static final byte TERRAIN = 1;
    private static final byte HERE = 2;

    /** Pulls vertices slightly toward the camera so the surface wins depth against coplanar terrain. */
    private static final float TOWARD_CAMERA = 0.9995f;

    /**
     * Returns without drawing when no level is loaded; the translation makes model coordinates
     * relative to the render origin.
     */
    public void draw(final Disguise disguise, final Vec3 camera, final DrawTarget target) {
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        final BlockState state = disguise.state();
        final BlockPos pos = disguise.pos();
        final PoseStack pose = WorldView.newPoseStack();
        pose.translate(pos.getX() - camera.x, pos.getY() - camera.y, pos.getZ() - camera.z);
        BlockModels.tesselate(mc.level, state, pos, pose, target::buffer);
    }

    /** Draws a fluid surface around source, skipping cells the terrain overlay draws and faces turned away from the camera. */
    public void drawFluid(final FluidSurface surface, final int owner, final BlockPos source, final Vec3 camera, final DrawTarget target) {
        // With no view rotation, vertices stay in unrotated camera-relative axes and the normal
        // stays (0, 1, 0).
        final PoseStack.Pose view = WorldView.rotation();
        final Matrix4f pose = view != null ? view.pose() : null;
        final Matrix3f normals = view != null ? view.normal() : null;
        // Surface vertex coordinates are offsets from the centre of the source block, shifted here
        // to be relative to the camera.
        final float ox = (float) (source.getX() + 0.5 - camera.x);
        final float oy = (float) (source.getY() + 0.5 - camera.y);
        final float oz = (float) (source.getZ() + 0.5 - camera.z);

        // Terrain overlay test cached per cell.
        final int cells = surface.cells.size();
        // The cache only grows; only the first cells entries are reset, so any stale tail beyond
        // them is never read.
        if (inTerrain.length < cells) inTerrain = new byte[cells];
        Arrays.fill(inTerrain, 0, cells, UNKNOWN);

        VertexConsumer out = null;
        for (int f = 0; f < surface.faces; f++) {
            final int cell = surface.cellOf(f);
            // Each cell is tested at most once per call, even when several faces share it.
            if (inTerrain[cell] == UNKNOWN) {
                inTerrain[cell] = TerrainOverlay.drawsCell(owner, surface.cells.get(cell).pos()) ? TERRAIN : HERE;
            }
            if (inTerrain[cell] == TERRAIN) continue;

            final Direction facing = surface.facing(f);
            final int i0 = f * 4;
            // The first corner relative to the camera, dotted with the face direction: a result of
            // zero or more means the face points away or is edge-on. Example: an UP face with its
            // corner one block below the camera gives -1, so it is drawn.
            if ((surface.x(i0) + ox) * facing.getStepX()
                    + (surface.y(i0) + oy) * facing.getStepY()
                    + (surface.z(i0) + oz) * facing.getStepZ() >= 0f) continue;

            // The buffer is requested only when at least one face survives both tests.
            if (out == null) out = target.buffer(surface.renderType);
            for (int n = 0; n < 4; n++) {
                final int i = f * 4 + n;
                // Scaling about the camera moves a corner 10 blocks away about 0.005 closer.
                corner.set(surface.x(i) + ox, surface.y(i) + oy, surface.z(i) + oz).mul(TOWARD_CAMERA);
                normal.set(0f, 1f, 0f);
                if (pose != null) {
                    pose.transformPosition(corner);
                    normal.mul(normals);
                }
                vertex(out, surface.color(i), surface.u(i), surface.v(i), surface.light(i));
            }
        }
    }

    /**
     * Reads the corner and normal scratch vectors, so it must be called right after they are set.
     */
    private void vertex(final VertexConsumer out, final int color, final float u, final float v, final int light) {
        out.addVertex(corner.x, corner.y, corner.z, color, u, v, OverlayTexture.NO_OVERLAY, light, normal.x, normal.y, normal.z);
    }
}
