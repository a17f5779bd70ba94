// Stand-in for the host class net.minecraft.client.renderer.block.BlockStateModelSet: not rebuilt; only what the mod calls.
package net.minecraft.client.renderer.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;

/** The stand-in has no model files: a block drawn as a model is a full cube over the whole atlas, others draw nothing. */
public class BlockStateModelSet {
    private static final BlockStateModel EMPTY = List::of;
    private static final BlockStateModel CUBE = cube();

    private static BlockStateModel cube() {
        List<BakedQuad> quads = new ArrayList<>();
        for (Direction face : Direction.values()) {
            quads.add(BakedQuad.face(face, new float[] {0, 0, 0}, new float[] {1, 1, 1}, 0, 0, 1, 1, ChunkSectionLayer.SOLID));
        }
        List<BakedQuad> all = List.copyOf(quads);
        return () -> all;
    }

    public BlockStateModel get(BlockState state) {
        return state.getRenderShape() == RenderShape.MODEL ? CUBE : EMPTY;
    }
}
