package fr.jallarex.power;

import fr.jallarex.network.PowerState;

import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Wall climb: a swarm player climbs with a small {@link #HITBOX}.
 */
public final class WallClimb {
    /** Side of the climber's hitbox. */
    public static final float SIZE = 0.6F;

    /** The climber's eye height. */
    public static final float EYE_HEIGHT = 0.42F;

    /**
     * The climbing box is 0.6 wide and 0.6 tall, with the eyes at 0.42.
     */
    public static final Hitbox HITBOX = new Hitbox(SIZE, SIZE, EYE_HEIGHT);

    private WallClimb() {}

    /** Whether the player, not a spectator, is climbing. */
    public static boolean isClimbing(Player player) {
        if (player.isSpectator()) return false;
        PowerState state = PowerHitbox.stateOf(player);
        return state != null && isClimbing(state);
    }

    /** Whether the state is a swarm climbing, not disguised, turned into a mob or in transfer. */
    public static boolean isClimbing(PowerState state) {
        // Climbing requires every one of these fields; the spectator check is done only in the
        // Player overload.
        return state.climb() && state.swarm()
                && state.mob() == null && state.disguise() == null && state.transfer() == null;
    }

    /** A climbing player accumulates no fall distance. */
    public static void onPlayerTickStart(Player player) {
        // This runs at the start of the tick, before any fall distance for the tick is added.
        if (isClimbing(player)) player.resetFallDistance();
    }

    /**
     * Where the player can get back into the vanilla crouching box: the current feet position, else
     * the position that puts the crouching box's top at the climbing box's top; {@code null} when
     * neither fits.
     */
    @Nullable
    public static Vec3 standingSpot(Player player) {
        Vec3 feet = player.position();
        if (roomAt(player, feet)) return feet;
        float crouching = Hitbox.height(PowerHitbox.vanillaDimensions(player, Pose.CROUCHING));
        // This lowers the feet so the crouching box's top matches the climbing box's top. With a
        // crouching height of 1.5, the feet move 0.9 down.
        Vec3 lowered = feet.add(0.0, SIZE - crouching, 0.0);
        return roomAt(player, lowered) ? lowered : null;
    }

    /** Whether the vanilla crouching box fits at {@code feet}. */
    private static boolean roomAt(Player player, Vec3 feet) {
        EntityDimensions crouch = PowerHitbox.vanillaDimensions(player, Pose.CROUCHING);
        // As with the standing check, the box is shrunk slightly so that only touching a surface
        // does not count.
        return player.level().noCollision(player, crouch.makeBoundingBox(feet).deflate(1.0e-7));
    }

}
