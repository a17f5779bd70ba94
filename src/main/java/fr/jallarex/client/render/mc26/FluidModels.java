package fr.jallarex.client.render.mc26;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.FluidRenderer;
import net.minecraft.client.renderer.block.FluidStateModelSet;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/**
 * Tesselates a fluid into a {@link VertexConsumer} from a scratch {@link PreviewLevel}, through the game's own
 * fluid renderer.
 */
public final class FluidModels {

    private FluidModels() {}

    /**
     * The fluid at {@code local} in the scratch level, laid into {@code out}.
     */
    public static void tesselate(ClientLevel level, Map<BlockPos, BlockState> overlay, BlockPos local, VertexConsumer out) {
        // The state and its neighbours are read through the same preview the renderer is given, so
        // both see one world.
        PreviewLevel preview = new PreviewLevel(level, overlay);
        BlockState state = preview.getBlockState(local);
        FluidState fluid = state.getFluidState();
        FluidStateModelSet models = Minecraft.getInstance().getModelManager().getFluidStateModelSet();
        // Whatever layer the renderer asks for, it gets the one consumer, so the fluid's geometry
        // is never split by layer.
        new FluidRenderer(models).tesselate(preview, local, layer -> out, state, fluid);
    }
}
