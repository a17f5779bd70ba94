package fr.jallarex.power;

import fr.jallarex.network.CarriedBlock;
import fr.jallarex.network.PowerState;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;

/**
 * Lifting the world's own blocks: which cells count as "the block you pointed at", how a solid block
 * is judged liftable, when it may be set down, and -- server side -- performing the swap.
 *
 * <p>The server runs an <b>authoritative swap</b>: when a {@link CarriedBlock} appears it takes the
 * block, and when the carry lands it sets the block down on the target or right back in place. A carry
 * that disappears or changes without landing also gives the block back.
 */
public final class BlockLift {
    /** How far away a liftable block may be. */
    public static final double REACH = 32;
    /** Minimum distance between a carried object and its owner, so the carry never smothers its carrier. */
    public static final float MIN_DISTANCE = 2.5f;
    /** Server slack past {@link #REACH}, so a genuine grab with a little latency is not rejected. */
    private static final double SERVER_MARGIN = 3;

    /** Server-side record of a block this player currently holds out of the world: the captured state
     *  for a solid block, or the amount of water they scooped. */
    private static final class Lifted {
        /**
         * Ties the record to one carry; a carry with another serial means this record is finished.
         */
        final int serial;
        /** The block that was taken, or {@code null} when its removal was refused -- there is then
         *  nothing to restore on drop. */
        @Nullable
        final BlockState state;
        final BlockPos origin;
        final ServerLevel level;
        /** Cells of water taken (0 = a solid block instead). */
        final int water;
        /**
         * Set once the block has been set down or returned, so it is never restored twice.
         */
        boolean placed;

        Lifted(int serial, @Nullable BlockState state, BlockPos origin,
                ServerLevel level, int water) {
            this.serial = serial;
            this.state = state;
            this.origin = origin;
            this.level = level;
            this.water = water;
        }
    }

    /**
     * At most one record per player, keyed by UUID.
     */
    private static final Map<UUID, Lifted> LIFTED = new ConcurrentHashMap<>();

    private BlockLift() {}

    /** Whether {@code state} at {@code pos} may be picked up: solid, breakable, the ordinary kind only
     *  (no block entities, liquids, or double or bed-sized blocks, whose halves would split). */
    public static boolean liftable(BlockGetter level, BlockPos pos, BlockState state) {
        // A negative destroy speed marks an unbreakable block. MODEL excludes invisible and
        // specially rendered blocks.
        return !state.isAir()
                && !state.hasBlockEntity()
                && state.getRenderShape() == RenderShape.MODEL
                && state.getDestroySpeed(level, pos) >= 0
                && state.getFluidState().isEmpty()      // waterlogged blocks are not ordinary solids
                && !(state.getBlock() instanceof LiquidBlock)
                && !state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && !state.hasProperty(BlockStateProperties.BED_PART);
    }

    /**
     * The cell in front of the block the player's eye ray meets within {@code reach}, or -- on air --
     * the cell {@code reach} out along the view.
     */
    public static BlockPos homeCell(Player player, float reach, float partialTick) {
        Vec3 eye = player.getEyePosition(partialTick);
        Vec3 end = eye.add(player.getViewVector(partialTick).scale(reach));
        // Fluid.NONE lets the ray pass through water; OUTLINE also stops on blocks that do not
        // collide.
        BlockHitResult hit = player.level().clip(new ClipContext(
                eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        // The empty cell on the face the ray struck, on the player's side.
        return hit.getType() == HitResult.Type.BLOCK
                ? hit.getBlockPos().relative(hit.getDirection())
                : BlockPos.containing(end);
    }

    /**
     * Where the carried object homes, along the player's view: {@code reach} out on air, otherwise
     * {@code minimum} short of the block hit, but at least one block from the eye.
     */
    public static Vec3 homePoint(Player player, float reach, float minimum, float partialTick) {
        Vec3 eye = player.getEyePosition(partialTick);
        Vec3 view = player.getViewVector(partialTick);
        Vec3 end = eye.add(view.scale(reach));
        BlockHitResult hit = player.level().clip(new ClipContext(
                eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        if (hit.getType() != HitResult.Type.BLOCK) {
            return end;
        }
        // Hit 10 away with minimum 2.5 gives 7.5; hit 2 away gives max(1, -0.5) = 1.
        double forward = Math.max(1, hit.getLocation().distanceTo(eye) - minimum);
        return eye.add(view.scale(forward));
    }

    /** How far the carried block homes from its carrier: its distance to the cell, held between
     *  {@link #MIN_DISTANCE} and {@link #REACH}. */
    public static float carryDistance(Player player, BlockPos cell) {
        double toTarget = player.getEyePosition().distanceTo(Vec3.atCenterOf(cell));
        // A cell 40 away gives 32; one 1 away gives 2.5.
        return (float) Math.max(MIN_DISTANCE, Math.min(REACH, toTarget));
    }

    /**
     * Whether {@code state} may be set at {@code pos}: inside the world, into a cell vanilla itself
     * treats as replaceable, survivable there, and not occupied by any entity.
     */
    public static boolean canSet(Level level, BlockPos pos, BlockState state) {
        if (!level.isInWorldBounds(pos)
                || !level.getBlockState(pos).canBeReplaced()
                || !state.canSurvive(level, pos)) {
            return false;
        }
        // canBeReplaced() is true for air, but air is non-colliding -- without this, a block would be
        // placed straight into an entity's space.
        return level.isUnobstructed(state, pos, CollisionContext.empty());
    }

    /**
     * The state as it is actually placed: re-evaluated against its {@code pos}, so it connects to the
     * blocks now around it instead of the ones beside its origin.
     */
    public static BlockState setState(Level level, BlockPos pos, BlockState state) {
        return Block.updateFromNeighbourShapes(state, level, pos);
    }

    // --- Server: authoritative swap --------------------------------------------------------------

    /**
     * Drive the world swap for this player from their carry, using {@link PowerState#carry()} and
     * {@link PowerState#swarm()}. Idempotent across ticks.
     */
    public static void onState(ServerPlayer player, PowerState state) {
        CarriedBlock carry = state.carry();
        Lifted lifted = LIFTED.get(player.getUUID());

        // No carry, or a different block than the one we took -> give ours back.
        if (lifted != null && (carry == null || carry.serial() != lifted.serial)) {
            if (!lifted.placed) {
                putBack(player, lifted);
            }
            LIFTED.remove(player.getUUID());
            lifted = null;
        }

        if (carry == null) {
            return;
        }

        if (lifted == null) {
            // Stored even when the lift was refused, so later ticks with the same carry do not try
            // again.
            lifted = lift(player, carry, state.swarm());
            LIFTED.put(player.getUUID(), lifted);
        }

        // Release reaches us.
        if (lifted.state != null && !lifted.placed && carry.landed()) {
            // Marked before the work, so later ticks with the same landed carry do nothing.
            lifted.placed = true;
            BlockPos target = carry.target();
            if (lifted.water > 0) {
                // Pour at the target when it is valid; whatever does not fit there goes back to the origin.
                boolean there = target != null && player.level() == lifted.level && closeEnough(player, target);
                // Example: 5 cells taken and 3 fit at the target leaves 2 poured back at the
                // origin.
                int poured = there ? WaterLift.pour(lifted.level, target, lifted.water, player) : 0;
                if (poured < lifted.water) {
                    WaterLift.pour(lifted.level, lifted.origin, lifted.water - poured, null);
                }
                return;
            }
            // Re-validate the target server-side -- it must still be near the player, able to take the
            // block, and the player must be allowed to build there. Otherwise the block returns home.
            boolean set = target != null
                    && player.level() == lifted.level
                    && closeEnough(player, target)
                    && canSet(lifted.level, target, lifted.state)
                    && BuildGuard.mayPut(player, target)
                    && putChecked(player, lifted.level, target, lifted.state);
            if (!set) {
                putBack(player, lifted);
            }
            return;
        }
    }

    /** Player left mid-swap: return the block home so it is not lost to the disconnect. */
    public static void onLogout(ServerPlayer player) {
        // Removed first, so a later onState for this player starts clean.
        Lifted lifted = LIFTED.remove(player.getUUID());
        if (lifted != null && !lifted.placed) {
            putBack(player, lifted);
        }
    }

    /** Take the carried block out of the world -- the scooped water or the solid block -- or, when the
     *  removal is refused, return an empty record so nothing is restored later. */
    private static Lifted lift(ServerPlayer player, CarriedBlock carry, boolean swarm) {
        BlockPos pos = carry.origin();
        ServerLevel level = player.level();

        if (carry.isWater()) {
            // Water is lifted only in swarm form; a non-null state only marks that some cells were
            // taken.
            List<BlockPos> taken = swarm ? WaterLift.lift(player, carry.cells(), REACH + SERVER_MARGIN) : List.of();
            return new Lifted(carry.serial(), taken.isEmpty() ? null : carry.state(), pos, level, taken.size());
        }

        boolean near = level.isLoaded(pos) && closeEnough(player, pos);
        BlockState here = near ? level.getBlockState(pos) : Blocks.AIR.defaultBlockState();
        boolean allowed = swarm
                && near
                // The block must still be the one the carry names.
                && here.equals(carry.state())
                && liftable(level, pos, here)
                && BuildGuard.mayTake(player, pos, here);
        if (!allowed) {
            // Refused: a record with no state, so nothing is restored on drop.
            return new Lifted(carry.serial(), null, pos, level, 0);
        }
        SoundType sound = here.getSoundType();
        // null source: every nearby player hears it, the carrier included.
        level.playSound(null, pos, sound.getHitSound(), SoundSource.BLOCKS,
                sound.getVolume() * 0.6f, sound.getPitch() * 1.2f);
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        return new Lifted(carry.serial(), here, pos, level, 0);
    }

    /** Return the carried block to {@code origin}: set the captured state back if it is still placeable
     *  there, otherwise drop it as an item so it is never destroyed. Water is always poured back. */
    private static void putBack(ServerPlayer player, Lifted lifted) {
        if (lifted.state == null) {
            return;
        }
        // Marked before restoring, so a second call cannot restore again.
        lifted.placed = true;
        if (lifted.water > 0) {
            WaterLift.pour(lifted.level, lifted.origin, lifted.water, null);
            return;
        }
        if (canSet(lifted.level, lifted.origin, lifted.state)) {
            put(lifted.level, lifted.origin, lifted.state);
        } else {
            // Dropped as the block's plain item, so the captured state's properties are not kept.
            Block.popResource(lifted.level, lifted.origin, new ItemStack(lifted.state.getBlock()));
        }
    }

    /**
     * {@link #put}, then ask the loader's placement events: keep the block if they allow it, otherwise
     * restore the replaced state and report failure.
     */
    private static boolean putChecked(ServerPlayer player, ServerLevel level, BlockPos pos,
            BlockState state) {
        // Read before put so a refused placement can be undone.
        BlockState replaced = level.getBlockState(pos);
        put(level, pos, state);
        // The state actually in the world is checked, after setState reshaped it.
        if (BuildGuard.keepPlaced(player, pos, level.getBlockState(pos))) {
            return true;
        }
        level.setBlock(pos, replaced, Block.UPDATE_ALL);
        return false;
    }

    /** Set a block at {@code pos} as if placed by hand, with its own place sound. */
    private static void put(ServerLevel level, BlockPos pos, BlockState state) {
        state = setState(level, pos, state);
        level.setBlock(pos, state, Block.UPDATE_ALL);
        SoundType sound = state.getSoundType();
        // Volume 1 plays at 1.0; volume 0.5 plays at 0.75.
        level.playSound(null, pos, sound.getPlaceSound(), SoundSource.BLOCKS,
                (sound.getVolume() + 1) / 2, sound.getPitch() * 0.8f);
    }

    private static boolean closeEnough(ServerPlayer player, BlockPos pos) {
        double reach = REACH + SERVER_MARGIN;
        // Squared distances: 32 + 3 = 35 gives a limit of 1225.
        return player.getEyePosition().distanceToSqr(Vec3.atCenterOf(pos)) <= reach * reach;
    }
}
