// Stand-in for the host class net.minecraft.client.renderer.chunk.RenderSectionRegion: not rebuilt; only what the mod calls.
package net.minecraft.client.renderer.chunk;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** The blocks a section is meshed from: here the level itself and the section's coordinates. */
public record RenderSectionRegion(ClientLevel level, int sectionX, int sectionY, int sectionZ) {
    public BlockState getBlockState(BlockPos pos) {
        // Reads the live level on every call, where the game reads a copy of the blocks taken when
        // the region was made.
        return level.getBlockState(pos);
    }
}
