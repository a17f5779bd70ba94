// Stand-in for the host class net.caffeinemc.mods.sodium.client.world.LevelSlice: not rebuilt; only what the mod calls.
package net.caffeinemc.mods.sodium.client.world;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;

// Block reads for building one section, through the level.
public class LevelSlice {
    private final Level level;

    public LevelSlice(Level level) { this.level = level; }

    // A copy of the section's blocks to build from, or null when it holds only air.
    public static LevelChunkSection prepare(Level level, SectionPos pos) {
        LevelChunkSection section = new LevelChunkSection();
        for (int y = 0; y < 16; y++)
            for (int z = 0; z < 16; z++)
                for (int x = 0; x < 16; x++)
                    section.setBlockState(x, y, z, level.getBlockState(new BlockPos((pos.x() << 4) + x, (pos.y() << 4) + y, (pos.z() << 4) + z)));
        return section.hasOnlyAir() ? null : section;
    }

    public BlockState getBlockState(int x, int y, int z) { return level.getBlockState(new BlockPos(x, y, z)); }
}
