// Stand-in for the host class net.minecraft.client.renderer.chunk.RenderRegionCache: not rebuilt; only what the mod calls.
package net.minecraft.client.renderer.chunk;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.LevelChunkSection;

public class RenderRegionCache {
    /** The blocks to mesh a section from, or null when the section holds only air. */
    public RenderSectionRegion createRegion(ClientLevel level, long sectionNode) {
        int sx = SectionPos.x(sectionNode), sy = SectionPos.y(sectionNode), sz = SectionPos.z(sectionNode);
        LevelChunkSection section = new LevelChunkSection();
        for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) {
            section.setBlockState(x, y, z, level.getBlockState(new BlockPos((sx << 4) + x, (sy << 4) + y, (sz << 4) + z)));
        }
        return section.hasOnlyAir() ? null : new RenderSectionRegion(level, sx, sy, sz);
    }
}
