// Stand-in for the host class net.minecraft.world.level.levelgen.Heightmap: not rebuilt; only what the mod calls.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    public static enum Types {
        /**
         * The game tests blocksMotion, not isSolid, along with the fluid check.
         */
        MOTION_BLOCKING(s -> s.isSolid() || !s.getFluidState().isEmpty());

        private final Predicate<BlockState> counts;

        Types(Predicate<BlockState> counts) { this.counts = counts; }

        public Predicate<BlockState> isOpaque() { return counts; }
    }
}
