package fr.jallarex.client.power;

import fr.jallarex.network.Disguise;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/// Disguises the player as a block: the held block, or water from a held
/// water bucket, takes the player's cell, and the player is held in place
/// without gravity until the disguise stops.
final class BlockDisguise {
    
    /// The active disguise: the cell and the state shown there.
    private @Nullable Disguise active;
    
    @Nullable Disguise active() { return active; }

    /// Starts a disguise from the held block, main hand first, or as water
    /// when a water bucket is held. Returns the message to show.
    Component tryStart(LocalPlayer player) {
        // A water bucket in either hand takes precedence over a held block.
        if (holdsWaterBucket(player)) return tryFluid(player);
        InteractionHand hand = InteractionHand.MAIN_HAND;
        ItemStack stack = player.getMainHandItem();
        // The off hand is used only when the main hand holds no block item.
        if (!(stack.getItem() instanceof BlockItem)) {
            hand = InteractionHand.OFF_HAND;
            stack = player.getOffhandItem();
        }
        if (stack.getItem() instanceof BlockItem item) {
            Level level = player.level();
            BlockPos cell = cellOf(player);
            // Shrinking the box by 1.0E-7 keeps blocks and entities that only touch the cell's
            // faces from counting as obstacles.
            if (!level.getBlockState(cell).canBeReplaced() || !level.noCollision(player, new AABB(cell).deflate(1.0E-7))) return Component.translatable("jallarex.msg.disguise_no_room");
            if (!onGround(level, cell)) return Component.translatable("jallarex.msg.disguise_no_ground");
            BlockState state = chooseState(player, hand, stack, item.getBlock(), cell);
            // States that do not render as a block model are refused.
            if (state.getRenderShape() != RenderShape.MODEL) return Component.translatable("jallarex.msg.disguise_unusable");
            active = new Disguise(cell, state);
            lock(player);
            return Component.translatable("jallarex.msg.disguise_on", state.getBlock().getName());
        }
        return Component.translatable("jallarex.msg.disguise_need_block");
    }

    /// The water-bucket variant: a water source in the player's cell.
    /// Refused where water evaporates.
    private Component tryFluid(LocalPlayer player) {
        Level level = player.level();
        BlockPos cell = cellOf(player);
        FluidState source = Fluids.WATER.getSource(false);
        BlockState here = level.getBlockState(cell);
        // The cell must accept water and hold no fluid already.
        if (!here.canBeReplaced(source.getType()) || !here.getFluidState().isEmpty() || !level.noCollision(player, new AABB(cell).deflate(1.0E-7))) return Component.translatable("jallarex.msg.disguise_no_room");
        if (evaporates(level, cell)) return Component.translatable("jallarex.msg.fluid_evaporates");
        if (!onGround(level, cell)) return Component.translatable("jallarex.msg.disguise_no_ground");
        BlockState water = source.createLegacyBlock();
        active = new Disguise(cell, water);
        lock(player);
        return Component.translatable("jallarex.msg.fluid_on", water.getBlock().getName());
    }

    static boolean holdsWaterBucket(LocalPlayer player) { return player.getMainHandItem().is(Items.WATER_BUCKET) || player.getOffhandItem().is(Items.WATER_BUCKET); }

    private static boolean evaporates(Level level, BlockPos pos) { return level.environmentAttributes().getValue(EnvironmentAttributes.WATER_EVAPORATES, pos); }

    /**
     * The 0.45 offset picks the cell. Feet at y=64.0 give 64.45, which is cell 64; feet at y=64.6
     * give 65.05, which is cell 65.
     */
    private static BlockPos cellOf(LocalPlayer player) { return BlockPos.containing(player.getX(), player.getY() + 0.45F, player.getZ()); }

    /**
     * Any non-empty collision shape below counts as ground.
     */
    private static boolean onGround(Level level, BlockPos cell) { BlockPos below = cell.below(); return !level.getBlockState(below).getCollisionShape(level, below).isEmpty(); }

    /// Drops the disguise without touching the player.
    void forget() { active = null; }

    /// Ends the disguise and gives the player gravity back.
    void stop(LocalPlayer player) {
        // Gravity is only restored when a disguise was active, so calling this twice is harmless.
        if (active == null) return;
        active = null;
        player.setNoGravity(false);
    }

    /// Pins the player at the bottom centre of the disguised cell, with no
    /// motion, no fall distance and no gravity.
    void lock(LocalPlayer player) {
        // Does nothing without an active disguise.
        if (active == null) return;
        Vec3 foot = Vec3.atBottomCenterOf(active.pos());
        player.setPos(foot);
        player.setDeltaMovement(Vec3.ZERO);
        player.resetFallDistance();
        player.setNoGravity(true);
    }

    /// A neighbouring block of the same type is copied, state and all, so
    /// the disguise matches it. Otherwise the state the block would get when
    /// placed on the cell's top face, so stairs and slabs keep their
    /// orientation.
    private static BlockState chooseState(LocalPlayer player, InteractionHand hand, ItemStack stack, Block block, BlockPos cell) {
        Level level = player.level();
        // Directions are checked down, up, north, south, west, east, and the first matching
        // neighbour wins.
        for (Direction direction : Direction.values()) {
            BlockState neighbour = level.getBlockState(cell.relative(direction));
            if (neighbour.is(block)) return neighbour;
        }
        // Simulates a click on the top face at the cell's centre.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(cell), Direction.UP, cell, false);
        BlockState placed = block.getStateForPlacement(new BlockPlaceContext(player, hand, stack, hit));
        // Falls back to the default state when placement yields none.
        return (placed != null) ? placed : block.defaultBlockState();
    }
}
