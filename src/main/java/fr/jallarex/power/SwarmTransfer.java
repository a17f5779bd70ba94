package fr.jallarex.power;

import fr.jallarex.network.PowerState;
import fr.jallarex.network.Transfer;
import fr.jallarex.network.TransferArrivalPayload;
import fr.jallarex.server.ServerPowerStates;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Transfer: the swarm moves to the surface the player looks at. The destination comes from a
 * vanilla pick; the server teleports the player there once the client reports arrival.
 */
public final class SwarmTransfer {
    /** The transfer range. */
    public static final double MAX_DISTANCE = 50.0;

    /** How far out from a side face the floor probe starts. */
    private static final double WALL_MARGIN = 0.31;
    /** How far down the floor probe searches. */
    private static final double FLOOR_SEARCH = 6.0;

    private SwarmTransfer() {}

    /**
     * Where a transfer should land from the current view, or {@code null} when no block is
     * targeted, no floor is found or nothing fits.
     *
     * <p>A top face is stood on directly. From a side face the floor is probed downward just out of
     * the face; from a bottom face, a standing height below it. If the player does not fit there,
     * the middle of that block column is tried.
     */
    @Nullable
    public static Vec3 findDestination(Player player, float partialTick) {
        // Fluids are not hit.
        HitResult hit = player.pick(MAX_DISTANCE, partialTick, false);
        // A pick that misses still returns a BlockHitResult, so its type is checked as well as its
        // class.
        if (!(hit instanceof BlockHitResult block) || hit.getType() == HitResult.Type.MISS) return null;

        Vec3 at = block.getLocation();
        Direction face = block.getDirection();

        Vec3 feet;
        if (face == Direction.UP) {
            feet = at;
        } else {
            // Under a bottom face the probe starts a standing height plus 0.01 below the face, so
            // the body fits beneath it. At a side face it starts WALL_MARGIN out from the face.
            Vec3 from = face == Direction.DOWN
                    ? at.subtract(0.0, standingHeight(player) + 0.01, 0.0)
                    : at.add(face.getStepX() * WALL_MARGIN, 0.0, face.getStepZ() * WALL_MARGIN);
            BlockHitResult floor = player.level().clip(new ClipContext(from,
                    from.subtract(0.0, FLOOR_SEARCH, 0.0), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, player));
            if (floor.getType() == HitResult.Type.MISS) return null;
            feet = floor.getLocation();
        }
        if (isValid(player, feet)) return feet;

        // Fall back to the middle of the block column.
        Vec3 centered = new Vec3(Math.floor(feet.x) + 0.5, feet.y, Math.floor(feet.z) + 0.5);
        return isValid(player, centered) ? centered : null;
    }

    /**
     * Whether the player's standing box fits at {@code feet} and {@code feet} is within
     * {@link #MAX_DISTANCE} of the eyes, with one block of slack.
     */
    public static boolean isValid(Player player, Vec3 feet) {
        // The distance is measured from the eyes. With the slack, the limit is 51 blocks.
        if (feet.distanceTo(player.getEyePosition()) > MAX_DISTANCE + 1.0) return false;

        EntityDimensions dims = player.getDimensions(Pose.STANDING);
        // The box is shrunk slightly, so a box that only touches a surface, such as feet resting
        // on a floor, does not count as a collision.
        return player.level().noCollision(player, dims.makeBoundingBox(feet).deflate(1.0e-7));
    }

    private static double standingHeight(Player player) {
        return Hitbox.height(player.getDimensions(Pose.STANDING));
    }

    /**
     * Server half of a {@link TransferArrivalPayload}: when the reported transfer matches the one in
     * the player's swarm state, the player is teleported to that stored destination, provided it
     * still passes the checks.
     */
    public static void onArrival(ServerPlayer player, TransferArrivalPayload payload) {
        PowerState state = ServerPowerStates.get(player);
        Transfer announced = state != null && state.swarm() ? state.transfer() : null;
        Transfer claimed = payload.transfer();
        // The report must carry the same serial, and a position within 0.001 block (1e-6 squared),
        // as the transfer the server stored. Otherwise the report is ignored.
        if (announced == null || announced.serial() != claimed.serial()
                || announced.pos().distanceToSqr(claimed.pos()) > 1e-6) return;

        // Re-check the stored destination; a squeeze is re-checked as a squeeze.
        Vec3 feet = announced.pos();
        boolean allowed = announced.passage() != null
                ? SwarmSqueeze.isValid(player, announced)
                : isValid(player, feet);
        if (!allowed) return;

        player.connection.teleport(feet.x, feet.y, feet.z, player.getYRot(), player.getXRot());
        // A transfer downward does not count as a fall.
        player.resetFallDistance();
    }
}
