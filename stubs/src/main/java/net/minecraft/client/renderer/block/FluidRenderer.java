// Stand-in for the host class net.minecraft.client.renderer.block.FluidRenderer: not rebuilt; only what the mod calls.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.Function;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.QuadInstance;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** Draws a fluid as a box as high as the fluid stands, at section-local coordinates, white and fully lit. */
public class FluidRenderer {
    private final FluidStateModelSet models;

    public FluidRenderer(FluidStateModelSet models) {
        this.models = models;
    }

    public void tesselate(BlockAndTintGetter level, BlockPos pos, Function<ChunkSectionLayer, VertexConsumer> buffers,
                          BlockState state, FluidState fluid) {
        if (fluid.isEmpty()) return;
        VertexConsumer out = buffers.apply(ChunkSectionLayer.TRANSLUCENT);
        PoseStack.Pose pose = new PoseStack().last();
        float[] min = {pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15};
        float[] max = {min[0] + 1, min[1] + fluid.getHeight(level, pos), min[2] + 1};
        for (Direction face : Direction.values()) {
            BlockState next = level.getBlockState(pos.relative(face));
            // No face between two blocks of the same fluid, nor against a solid block below or beside.
            if (next.getFluidState().getType().isSame(fluid.getType())) continue;
            if (face != Direction.UP && next.isSolid()) continue;
            BakedQuad quad = BakedQuad.face(face, min, max, 0, 0, 1, 1, ChunkSectionLayer.TRANSLUCENT);
            out.putBakedQuad(pose, quad, new QuadInstance(0xFFFFFFFF, 15728880, OverlayTexture.NO_OVERLAY));
        }
    }
}
