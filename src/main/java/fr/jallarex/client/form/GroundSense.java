package fr.jallarex.client.form;

import fr.jallarex.client.swarm.GroundField;
import fr.jallarex.client.swarm.Swarm;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Samples the ground around an anchor into a {@link GroundField}: for each column
 * of a 13 by 13 grid, the top of the first collision shape or fluid found
 * scanning down from just above the feet.
 */
final class GroundSense {
    /** Blocks above the feet where a column scan starts. */
    private static final int ABOVE = 1;
    /** Blocks below the feet where a column scan stops. */
    private static final int BELOW = 8;
    /**
     * One field, refilled in place on every sample.
     */
    private final GroundField field = new GroundField();
    private boolean sampled;
    private long sampledTick;

    /** Resamples at most once per game tick while {@code building}; otherwise the
     *  sample is dropped. */
    void update(Level level, double px, double py, double pz, boolean building) {
        if (!building) {
            sampled = false;
            return;
        }
        long tick = level.getGameTime();
        // sampledTick only counts while sampled is set, so a dropped sample always resamples on
        // the next building call.
        if (!sampled || tick != sampledTick) {
            sample(level, px, py, pz);
            sampled = true;
            sampledTick = tick;
        }
    }

    /** Wires the sampled field into this frame's motion, or clears the slot when
     *  nothing is sampled. */
    void fill(Swarm.Motion motion) {
        motion.ground = sampled ? field : null;
    }

    private void sample(Level level, double px, double py, double pz) {
        int cx = Mth.floor(px);
        int cz = Mth.floor(pz);
        int feet = Mth.floor(py);
        field.begin(cx, cz);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int gz = 0; gz < 13; gz++) {
            for (int gx = 0; gx < 13; gx++) {
                // The grid is centred on the anchor block: gx 0..12 maps to cx-6..cx+6.
                int wx = cx - 6 + gx;
                int wz = cz - 6 + gz;
                // Used when the scan finds neither shape nor fluid: the bottom of the scan range.
                float surface = feet - BELOW;
                // Ten blocks per column. With feet at 64, y runs from 65 down to 56.
                for (int y = feet + ABOVE; y >= feet - BELOW; y--) {
                    pos.set(wx, y, wz);
                    BlockState state = level.getBlockState(pos);
                    VoxelShape shape = state.getCollisionShape(level, pos);
                    // The shape is tested before the fluid, so a block with both reports the top
                    // of its shape.
                    if (!shape.isEmpty()) {
                        // The shape's top within the block. A half-height shape at y 63 gives
                        // 63.5.
                        surface = y + (float) shape.max(Direction.Axis.Y);
                        break;
                    }
                    FluidState fluid = state.getFluidState();
                    if (!fluid.isEmpty()) {
                        // The fluid's fractional height within its block.
                        surface = y + fluid.getHeight(level, pos);
                        break;
                    }
                }
                field.set(gx, gz, surface);
            }
        }
        field.finish();
    }
}
