// Stand-in for the host class net.minecraft.world.level.block.state.BlockState: not rebuilt; only what the mod calls.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

// One per block and property values (Block.stateOf), so states compare by identity.
public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() { return block; }
    public boolean is(Block other) { return block == other; }
    public boolean is(TagKey<Block> tag) { return tag.contains(block); }
    public boolean isAir() { return block.properties.air; }
    public boolean hasProperty(Property<?> property) { return values.containsKey(property); }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException(property + " is not a property of " + block);
        return (T) value;
    }

    /**
     * The value is not checked against the property's allowed values, so LEVEL 20 is accepted
     * here, where the game throws.
     */
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!hasProperty(property)) throw new IllegalArgumentException(property + " is not a property of " + block);
        Map<Property<?>, Comparable<?>> copy = new HashMap<>(values);
        copy.put(property, value);
        return block.stateOf(copy);
    }

    public FluidState getFluidState() {
        if (block instanceof LiquidBlock liquid) {
            int level = getValue(BlockStateProperties.LEVEL);
            return level == 0 ? liquid.fluid.getSource(false) : liquid.fluid.getFlowing(level >= 8 ? 8 : 8 - level, level >= 8);
        }
        if (values.get(BlockStateProperties.WATERLOGGED) == Boolean.TRUE) return Fluids.WATER.getSource(false);
        return Fluids.EMPTY.defaultFluidState();
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return getCollisionShape(level, pos, CollisionContext.empty());
    }

    // What an entity (the context) collides with: the block's shape for blocks with collision, empty otherwise.
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return block.properties.collision ? block.properties.shape : Shapes.empty();
    }

    // The outline: the block's shape for every block but air and liquids.
    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return isAir() || block instanceof LiquidBlock ? Shapes.empty() : block.properties.shape;
    }

    public boolean isSolid() { return block.properties.collision; }

    /**
     * The face is ignored: every face is sturdy exactly when the whole collision shape is a full
     * block, whereas the game tests the given face.
     */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        return Block.isShapeFullBlock(getCollisionShape(level, pos));
    }

    public boolean canBeReplaced() { return block.properties.replaceable; }
    public boolean canBeReplaced(Fluid fluid) { return block.properties.replaceable; }

    // Blocks without collision (plants) need a solid block below them.
    public boolean canSurvive(Level level, BlockPos pos) {
        return isSolid() || isAir() || block instanceof LiquidBlock || level.getBlockState(pos.below()).isSolid();
    }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return block.properties.strength; }

    // No stand-in block has a block entity.
    public boolean hasBlockEntity() { return false; }

    public RenderShape getRenderShape() {
        return isAir() || block instanceof LiquidBlock ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    public SoundType getSoundType() { return block.properties.sound; }

    // A fixed hash of the position, for model variants.
    public long getSeed(BlockPos pos) { return pos.asLong() * 0x9E3779B97F4A7C15L; }

    @Override
    public String toString() { return block.id + (values.isEmpty() ? "" : values.toString()); }
}
