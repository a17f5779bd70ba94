// Stand-in for the host class net.minecraft.client.renderer.block.dispatch.BlockStateModel: not rebuilt; only what the mod calls.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;

public interface BlockStateModel {
    /** Every quad of the model, each facing its {@link BakedQuad#direction()}. */
    List<BakedQuad> quads();
}
