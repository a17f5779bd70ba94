// Stand-in for the host class net.minecraft.client.renderer.block.ModelBlockRenderer: not rebuilt; only what the mod calls.
package net.minecraft.client.renderer.block;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.QuadInstance;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class ModelBlockRenderer {
    private final boolean ambientOcclusion;
    private final boolean cull;
    private final BlockColors blockColors;

    public ModelBlockRenderer(boolean ambientOcclusion, boolean cull, BlockColors blockColors) {
        this.ambientOcclusion = ambientOcclusion;
        this.cull = cull;
        this.blockColors = blockColors;
    }

    /** Whether a block must be drawn opaque: the stand-in has no leaves to show cut out. */
    public static boolean forceOpaque(boolean cutoutLeaves, BlockState state) {
        return false;
    }

    /**
     * Hands each quad of the model to {@code out}, at ({@code x}, {@code y}, {@code z}); with culling on, a face
     * against a solid neighbour is skipped. Quads are white and fully lit.
     */
    public void tesselateBlock(QuadOutput out, float x, float y, float z, BlockAndTintGetter level, BlockPos pos,
                               BlockState state, BlockStateModel model, long seed) {
        for (BakedQuad quad : model.quads()) {
            if (cull && level.getBlockState(pos.relative(quad.direction())).isSolid()) continue;
            out.put(x, y, z, quad, new QuadInstance(0xFFFFFFFF, 15728880, OverlayTexture.NO_OVERLAY));
        }
    }

    @FunctionalInterface
    public interface QuadOutput {
        void put(float x, float y, float z, BakedQuad quad, QuadInstance instance);
    }
}
