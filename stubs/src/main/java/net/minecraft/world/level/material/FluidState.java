// Stand-in for the host class net.minecraft.world.level.material.FluidState: not rebuilt; only what the mod calls.
package net.minecraft.world.level.material;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

// A fluid with its amount (8 for a source, 1..8 flowing) and whether it falls.
public class FluidState {
    private final Fluid type;
    private final int amount;
    private final boolean falling;

    public FluidState(Fluid type, int amount, boolean falling) {
        this.type = type;
        this.amount = amount;
        this.falling = falling;
    }

    public Fluid getType() { return type; }
    public int getAmount() { return amount; }
    public boolean isEmpty() { return type == Fluids.EMPTY; }
    public boolean isSource() { return !isEmpty() && type.source == null; }
    public boolean is(TagKey<Fluid> tag) { return tag.contains(type) || tag.contains(type.root()); }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        // Only FALLING can be read; the game's flowing states also carry a LEVEL property.
        if (property != FlowingFluid.FALLING) throw new IllegalArgumentException(property + " is not a property of " + type);
        return (T) Boolean.valueOf(falling);
    }

    public float getOwnHeight() { return amount / 9.0F; }

    // Full height under the same fluid, otherwise its own.
    public float getHeight(BlockGetter level, BlockPos pos) {
        return !isEmpty() && type.isSame(level.getFluidState(pos.above()).getType()) ? 1.0F : getOwnHeight();
    }

    // An empty cell takes any fluid; a fluid only gives way downward to another one.
    public boolean canBeReplacedWith(BlockGetter level, BlockPos pos, Fluid fluid, Direction direction) {
        return isEmpty() || direction == Direction.DOWN && !type.isSame(fluid);
    }

    // The block holding this fluid: air when empty, else the fluid's block with LEVEL 0 for a
    // source, 8 when falling, 8 - amount when flowing.
    public BlockState createLegacyBlock() {
        BlockState state = type.block.get().defaultBlockState();
        if (isEmpty()) return state;
        return state.setValue(BlockStateProperties.LEVEL, isSource() ? 0 : falling ? 8 : 8 - amount);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FluidState f && f.type == type && f.amount == amount && f.falling == falling;
    }

    @Override
    public int hashCode() { return Objects.hash(type, amount, falling); }

    @Override
    public String toString() { return type + "[" + amount + (falling ? ", falling]" : "]"); }
}
