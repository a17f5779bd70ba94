package fr.jallarex.client.render.mc26;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Renders a block model for a moving piece, using the moving-block render types for each quad's layer.
 */
public final class BlockModels {

    private BlockModels() {}

    /**
     * Tesselates {@code state}'s model at {@code pos} of {@code level} into the consumers {@code consumerFor} hands
     * out, through the block model renderer.
     *
     * @return the render type of the first quad drawn — {@link RenderTypes#solidMovingBlock()} when no quad was drawn
     */
    public static RenderType tesselate(BlockAndTintGetter level, BlockState state, BlockPos pos, PoseStack pose,
                                       Function<RenderType, VertexConsumer> consumerFor) {
        Minecraft mc = Minecraft.getInstance();
        BlockStateModel model = mc.getModelManager().getBlockStateModelSet().get(state);
        ModelBlockRenderer renderer = new ModelBlockRenderer(mc.options.ambientOcclusion().get(), true, mc.getBlockColors());
        boolean opaque = ModelBlockRenderer.forceOpaque(mc.options.cutoutLeaves().get(), state);

        // A one-element array lets the lambda record a value, since a captured local would have to
        // be effectively final.
        RenderType[] first = new RenderType[1];
        renderer.tesselateBlock((x, y, z, quad, instance) -> {
            // When forceOpaque holds, every quad goes to the solid moving-block type, whatever
            // layer its material names.
            RenderType type = opaque
                ? RenderTypes.solidMovingBlock()
                : switch (quad.materialInfo().layer()) {
                case SOLID -> RenderTypes.solidMovingBlock();
                case CUTOUT -> RenderTypes.cutoutMovingBlock();
                case TRANSLUCENT -> RenderTypes.translucentMovingBlock();
            };
            // Only the first quad's type is kept. Later quads of other layers still draw into
            // their own consumers but do not change what is returned.
            if (first[0] == null) first[0] = type;

            // Each quad is offset by the position the renderer passes. Push and pop keep that
            // translation from piling up across quads.
            pose.pushPose();
            pose.translate(x, y, z);
            consumerFor.apply(type).putBakedQuad(pose.last(), quad, instance);
            pose.popPose();
        }, 0, 0, 0, level, pos, state, model, state.getSeed(pos));

        // A model that draws no quad reports solid, so callers never get null.
        return first[0] != null ? first[0] : RenderTypes.solidMovingBlock();
    }

    /**
     * Tesselates {@code state} as a lone block at {@code pos}. Its six neighbours are air, so no side is culled
     * by what surrounds it in the world.
     */
    public static RenderType tesselateAlone(ClientLevel level, BlockState state, BlockPos pos, PoseStack pose,
                                            Function<RenderType, VertexConsumer> consumerFor) {
        Map<BlockPos, BlockState> overlay = new HashMap<>();
        overlay.put(pos, state);
        // Only the six face neighbours are overridden with air, which is what keeps every side
        // from being culled.
        for (Direction direction : Direction.values()) overlay.put(pos.relative(direction), Blocks.AIR.defaultBlockState());
        return tesselate(new PreviewLevel(level, overlay), state, pos, pose, consumerFor);
    }
}
