// Stand-in for the host class net.neoforged.neoforge.common.util.BlockSnapshot: not rebuilt; only what the mod calls.
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

// The block at a position, read when the snapshot is made.
public class BlockSnapshot {
    private final ResourceKey<Level> dimension;
    /**
     * Held strongly here; NeoForge's keeps a weak reference to the level.
     */
    private final Level level;
    private final BlockPos pos;
    private final BlockState state;

    private BlockSnapshot(ResourceKey<Level> dimension, Level level, BlockPos pos) {
        this.dimension = dimension;
        this.level = level;
        this.pos = pos.immutable();
        this.state = level.getBlockState(pos);
    }

    public static BlockSnapshot create(ResourceKey<Level> dimension, Level level, BlockPos pos) {
        return new BlockSnapshot(dimension, level, pos);
    }

    public Level getLevel() { return level; }
    public BlockPos getPos() { return pos; }
    public BlockState getState() { return state; }
}
