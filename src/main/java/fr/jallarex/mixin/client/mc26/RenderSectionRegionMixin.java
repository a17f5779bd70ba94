/*
 * Lets TerrainOverlay replace block states in the region vanilla reads when it builds chunk
 * sections, so the built terrain shows the overlay's states.
 */
package fr.jallarex.mixin.client.mc26;

import fr.jallarex.client.render.TerrainOverlay;

import net.minecraft.client.renderer.chunk.RenderSectionRegion;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Feeds {@link TerrainOverlay} into the vanilla section build's block reads, as the Sodium slice mixin does for Sodium. */
@Mixin(RenderSectionRegion.class)
public abstract class RenderSectionRegionMixin {

    @Inject(method = "getBlockState", at = @At("HEAD"), cancellable = true)
    private void jallarex$overlayBlock(BlockPos pos, CallbackInfoReturnable<BlockState> cir) {
        // Asked for every block read during a section build, using the raw block coordinates.
        BlockState state = TerrainOverlay.stateAt(pos.getX(), pos.getY(), pos.getZ());
        // A null from the overlay lets the real block read run.
        if (state != null) cir.setReturnValue(state);
    }
}
