// Stand-in for the host class net.minecraft.world.level.block.Block: not rebuilt; only what the mod calls.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.IdMapper;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The game builds every property combination of a block up front; here a state is made on its
 * first request, so state ids follow that order.
 */
public class Block {
    // Every state gets its id here when it is first made.
    public static final IdMapper<BlockState> BLOCK_STATE_REGISTRY = new IdMapper<>();
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_ALL = 3;

    public final Identifier id;
    public final Properties properties;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private final BlockState defaultState;

    public Block(String id, Properties properties) {
        this.id = Identifier.fromNamespaceAndPath("minecraft", id);
        this.properties = properties;
        this.defaultState = stateOf(properties.values);
    }

    // The one state of this block with these property values.
    public synchronized BlockState stateOf(Map<Property<?>, Comparable<?>> values) {
        return states.computeIfAbsent(Map.copyOf(values), v -> {
            BlockState state = new BlockState(this, v);
            BLOCK_STATE_REGISTRY.add(state);
            return state;
        });
    }

    public BlockState defaultBlockState() { return defaultState; }

    public BlockState getStateForPlacement(BlockPlaceContext context) { return defaultState; }

    public Component getName() { return Component.translatable("block." + id.getNamespace() + "." + id.getPath()); }

    public static int getId(BlockState state) { return BLOCK_STATE_REGISTRY.getId(state); }

    /**
     * Unlike the game, which tests the whole shape, one box must cover the unit cube by itself, so
     * a full cube split into several boxes fails here.
     */
    public static boolean isShapeFullBlock(VoxelShape shape) {
        for (AABB b : shape.toAabbs()) {
            if (b.minX <= 0 && b.minY <= 0 && b.minZ <= 0 && b.maxX >= 1 && b.maxY >= 1 && b.maxZ >= 1) return true;
        }
        return false;
    }

    // No stand-in block changes its state with its neighbours.
    public static BlockState updateFromNeighbourShapes(BlockState state, Level level, BlockPos pos) { return state; }

    /**
     * Unlike the game, the item spawns at the exact centre, with no random offset and no
     * client-side or drop-rule check.
     */
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        level.addFreshEntity(new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack));
    }

    // A block drops itself.
    public static void dropResources(BlockState state, Level level, BlockPos pos) {
        ItemStack stack = new ItemStack(state.getBlock());
        if (!stack.isEmpty()) popResource(level, pos, stack);
    }

    @Override
    public String toString() { return "Block{" + id + "}"; }

    public static class Properties {
        public boolean collision = true;
        public boolean replaceable;
        public boolean air;
        public float strength;
        public SoundType sound = SoundType.STONE;
        // The collision and outline shape of a block that has them.
        public VoxelShape shape = Shapes.block();
        public final Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();

        public static Properties of() { return new Properties(); }

        public Properties noCollision() { collision = false; return this; }
        public Properties replaceable() { replaceable = true; return this; }
        public Properties air() { air = true; return noCollision().replaceable(); }
        public Properties strength(float strength) { this.strength = strength; return this; }
        public Properties sound(SoundType sound) { this.sound = sound; return this; }
        public Properties shape(VoxelShape shape) { this.shape = shape; return this; }
        public <T extends Comparable<T>> Properties value(Property<T> property, T value) { values.put(property, value); return this; }
    }
}
