// Stand-in for the host class net.minecraft.world.level.ClipContext: not rebuilt; only what the mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;

    /**
     * The entity is ignored, unlike Minecraft, which turns it into the collision context used for
     * the block shape lookups.
     */
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
    }

    public Vec3 getFrom() { return from; }
    public Vec3 getTo() { return to; }

    public VoxelShape getBlockShape(BlockState state, BlockGetter level, BlockPos pos) {
        return block == Block.COLLIDER ? state.getCollisionShape(level, pos) : state.getShape(level, pos);
    }

    // A fluid the ray stops on is a box as high as the fluid.
    public VoxelShape getFluidShape(FluidState state, BlockGetter level, BlockPos pos) {
        boolean picks = !state.isEmpty() && (fluid == Fluid.ANY || fluid == Fluid.SOURCE_ONLY && state.isSource());
        return picks ? Shapes.box(0.0, 0.0, 0.0, 1.0, state.getHeight(level, pos), 1.0) : Shapes.empty();
    }

    public static enum Block { COLLIDER, OUTLINE }

    /**
     * Lacks Minecraft's WATER mode.
     */
    public static enum Fluid { NONE, SOURCE_ONLY, ANY }
}
