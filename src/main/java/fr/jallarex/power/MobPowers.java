package fr.jallarex.power;

import fr.jallarex.JallaRex;
import fr.jallarex.ability.Abilities;
import fr.jallarex.ability.Ability;
import fr.jallarex.network.PowerState;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The powers of the mob-swarm form, applied to the player. The traits of each
 * mob come from {@link MobTraits}; this class checks them against the player
 * and the ability rules.
 */
public final class MobPowers {
    /** The maximum range in blocks of the teleporting mobs. */
    public static final double TELEPORT_RANGE = 32.0;
    /** The teleport cooldown, in ticks. */
    public static final int TELEPORT_COOLDOWN = 10;
    /** The flying speed without multiplier: the vanilla value of every player. */
    public static final float BASE_FLYING_SPEED = 0.05f;
    /** The factor applied to the downward speed of fluttering mobs. */
    public static final double FLUTTER_DRAG = 0.6;
    /** How far below the spot in front of the aimed face a floor is searched. */
    private static final double FLOOR_SEARCH = 8.0;

    private MobPowers() {
    }

    /** The max air supply seen last tick, to rescale the air left when it changes. */
    private static final Map<Player, Integer> LAST_MAX_AIR = new WeakHashMap<>();
    /**
     * The players whose flight was granted by this class, so that it is
     * taken back only from them.
     */
    private static final Set<Player> FLIGHT_GRANTED = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * The mob traits worn by this player, ignoring the ability rules, or
     * {@code null} outside the swarm form or for spectators.
     */
    @Nullable
    public static MobTraits traits(Player player) {
        PowerState state = PowerHitbox.stateOf(player);
        if (state == null || !state.swarm() || state.mob() == null || player.isSpectator()) {
            return null;
        }
        // Ability rules are not checked here; every caller that grants a power checks its own
        // ability.
        return MobTraits.of(state.mob().type(), player.level());
    }

    /**
     * The traits of this player, or {@code null} if the ability is not
     * allowed to them.
     */
    @Nullable
    public static MobTraits allowedTraits(Player player, Ability ability) {
        MobTraits traits = traits(player);
        return traits != null && Abilities.allows(player, ability) ? traits : null;
    }

    /**
     * Whether the player's mob is immune to fire.
     */
    public static boolean fireImmune(Object entity) {
        if (!(entity instanceof Player player)) {
            return false;
        }
        MobTraits traits = allowedTraits(player, Ability.MOB_RESIST);
        return traits != null && traits.fireImmune();
    }

    /**
     * Whether the player's mob breathes under water.
     */
    public static boolean breathesUnderwater(Object entity) {
        if (!(entity instanceof Player player)) {
            return false;
        }
        MobTraits traits = allowedTraits(player, Ability.MOB_SWIM);
        return traits != null && traits.breathesWater();
    }

    /**
     * Whether the player climbs the wall they are pushing against, like a
     * spider.
     */
    public static boolean climbsWall(Object entity) {
        if (!(entity instanceof Player player) || !player.horizontalCollision) {
            return false;
        }
        MobTraits traits = allowedTraits(player, Ability.MOB_CLIMB);
        return traits != null && traits.climbs();
    }

    /**
     * The swim speed scaled by the mob's multiplier.
     */
    public static float swimSpeed(Object entity, float speed) {
        if (!(entity instanceof Player player)) {
            return speed;
        }
        MobTraits traits = allowedTraits(player, Ability.MOB_SWIM);
        return traits == null ? speed : speed * traits.swimSpeed();
    }

    /**
     * The max air supply of the mob. It is only widened, never reduced.
     */
    public static int maxAir(Object entity, int air) {
        if (!(entity instanceof Player player) || player.tickCount == 0) {
            return air;
        }
        MobTraits traits = allowedTraits(player, Ability.MOB_SWIM);
        return traits == null ? air : Math.max(air, traits.maxAir());
    }

    /**
     * No fall damage for mobs immune to falling.
     */
    public static float fallMultiplier(Object entity, float multiplier) {
        if (!(entity instanceof Player player)) {
            return multiplier;
        }
        MobTraits traits = allowedTraits(player, Ability.MOB_RESIST);
        // A multiplier of 0 cancels fall damage entirely.
        return traits != null && traits.fallImmune() ? 0f : multiplier;
    }

    /**
     * Run at the start of every player tick: climbing and fluttering.
     */
    public static void onPlayerTickStart(Player player) {
        MobTraits traits = traits(player);
        if (traits == null) {
            return;
        }
        // Climbing a wall resets the fall distance.
        if (traits.climbs() && player.horizontalCollision && Abilities.allows(player, Ability.MOB_CLIMB)) {
            player.resetFallDistance();
        }
        // Fluttering, on the local player only: the fall is slowed, not the rise.
        if (traits.flutters() && player.isLocalPlayer() && !player.onGround() && !player.getAbilities().flying
                && Abilities.allows(player, Ability.MOB_FLIGHT)) {
            Vec3 motion = player.getDeltaMovement();
            if (motion.y < 0) {
                // Each falling tick keeps 60% of the downward speed: -0.5 becomes -0.3. Upward
                // motion is left alone.
                player.setDeltaMovement(motion.multiply(1, FLUTTER_DRAG, 1));
            }
            player.resetFallDistance();
        }
    }

    /**
     * Run every server tick: movement attributes, air supply and flight.
     */
    public static void onServerTick(ServerPlayer player) {
        MobTraits traits = traits(player);
        // The modifiers only add the difference from the player's defaults.
        MobTraits move = traits != null && Abilities.allows(player, Ability.MOB_SPEED) ? traits : null;
        // ADD_MULTIPLIED_TOTAL with speed - 1: a speed trait of 1.3 adds 0.3, so the total is
        // ×1.3. A trait of exactly 1 gives 0, which removes the modifier.
        setModifier(player.getAttribute(Attributes.MOVEMENT_SPEED), "speed",
                move == null ? 0 : move.speed() - 1f, true);
        setModifier(player.getAttribute(Attributes.STEP_HEIGHT), "step",
                move == null ? 0 : move.stepHeight() - MobTraits.PLAYER_STEP, false);
        setModifier(player.getAttribute(Attributes.JUMP_STRENGTH), "jump",
                move == null ? 0 : move.jumpStrength() - MobTraits.PLAYER_JUMP, false);

        // When the max air supply changes, the air left is rescaled to it.
        int maxAir = player.getMaxAirSupply();
        // The first tick for a player only records the max air; nothing is rescaled.
        Integer lastMax = LAST_MAX_AIR.put(player, maxAir);
        if (lastMax != null && lastMax != maxAir && lastMax > 0) {
            // The air left keeps its fraction of the max: 150 of 300 becomes 300 of 600. Negative
            // air counts as 0.
            player.setAirSupply((int) Math.round((double) Math.max(player.getAirSupply(), 0)
                    * maxAir / lastMax));
        }
        // Air above the max is clamped, even when the max did not change.
        if (player.getAirSupply() > maxAir) {
            player.setAirSupply(maxAir);
        }

        // Flight granted by the mob; creative and spectator flight stays the game's.
        boolean ownFlight = player.isCreative() || player.isSpectator();
        // Creative and spectator players never get flight from this class, so their own flight is
        // left untouched.
        MobTraits fly = traits != null && traits.flies() && !ownFlight
                && Abilities.allows(player, Ability.MOB_FLIGHT) ? traits : null;
        net.minecraft.world.entity.player.Abilities abilities = player.getAbilities();
        if (fly != null) {
            float speed = BASE_FLYING_SPEED * fly.flySpeed();
            // Abilities are written and synced only when something changed, not on every tick.
            if (!abilities.mayfly || abilities.getFlyingSpeed() != speed) {
                abilities.mayfly = true;
                abilities.setFlyingSpeed(speed);
                FLIGHT_GRANTED.add(player);
                player.onUpdateAbilities();
            }
        } else if (FLIGHT_GRANTED.remove(player)) {
            takeFlightBack(player);
        }
    }

    public static void onLoggedOut(ServerPlayer player) {
        // Granted flight is taken back at logout so it does not outlast the session.
        if (FLIGHT_GRANTED.remove(player)) {
            takeFlightBack(player);
        }
        MobActions.onLoggedOut(player);
    }

    /**
     * Takes back the granted flight and restores the default flying speed.
     */
    private static void takeFlightBack(ServerPlayer player) {
        net.minecraft.world.entity.player.Abilities abilities = player.getAbilities();
        // Creative and spectator players keep their flight; only the speed is reset.
        if (!player.isCreative() && !player.isSpectator()) {
            abilities.mayfly = false;
            abilities.flying = false;
        }
        abilities.setFlyingSpeed(BASE_FLYING_SPEED);
        player.onUpdateAbilities();
    }

    static void setModifier(@Nullable AttributeInstance attribute, String name, double amount,
                            boolean multiply) {
        if (attribute == null) {
            return;
        }
        // One id per name, so each attribute holds at most one modifier from this class.
        Identifier id = JallaRex.id("mob_" + name);
        AttributeModifier current = attribute.getModifier(id);
        // A zero amount removes the modifier; an unchanged one is left alone.
        if (Math.abs(amount) < 1e-4) {
            if (current != null) {
                attribute.removeModifier(id);
            }
            return;
        }
        // NaN fails every comparison, so a missing modifier is always added.
        double was = current == null ? Double.NaN : current.amount();
        if (Math.abs(was - amount) < 1e-4) {
            return;
        }
        if (current != null) {
            attribute.removeModifier(id);
        }
        // A transient modifier is not saved with the player, so onServerTick must apply it again
        // after a reload.
        attribute.addTransientModifier(new AttributeModifier(id, amount, multiply
                ? AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL : AttributeModifier.Operation.ADD_VALUE));
    }

    // -- The teleporting mobs: an aimed blink --------------------------------

    public static boolean teleports(Player player) {
        MobTraits traits = allowedTraits(player, Ability.MOB_SPECIAL);
        return traits != null && traits.teleports();
    }

    /**
     * Where the player would stand after blinking to the aimed block: on the
     * hit point for an upper face, otherwise on the floor found below the
     * spot in front of the face.
     *
     * @return the feet position, or {@code null} if nothing is aimed at, no
     *         floor is found or the player would not fit
     */
    @Nullable
    public static Vec3 teleportSpot(Player player, HitResult hit) {
        if (!(hit instanceof BlockHitResult block) || hit.getType() == HitResult.Type.MISS) {
            return null;
        }
        Vec3 at = block.getLocation();
        Direction face = block.getDirection();
        double width = player.getBbWidth();
        double height = player.getBbHeight();
        Vec3 feet;
        if (face == Direction.UP) {
            // The hit point on an upper face already lies on the surface.
            feet = at;
        } else {
            // Below the point for a lower face, otherwise half a width out
            // along the face's normal; then down to the floor.
            Vec3 start = face == Direction.DOWN
                    ? at.subtract(0, height + 0.01, 0)
                    : at.add(face.getStepX() * (width / 2 + 0.05), 0, face.getStepZ() * (width / 2 + 0.05));
            // Only collision shapes stop the search; fluids are ignored, and it reaches at most 8
            // blocks down.
            BlockHitResult floor = player.level().clip(new ClipContext(start,
                    start.subtract(0, FLOOR_SEARCH, 0), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, player));
            if (floor.getType() == HitResult.Type.MISS) {
                return null;
            }
            feet = floor.getLocation();
        }
        if (fitsAt(player, feet)) {
            return feet;
        }
        // Otherwise try the centre of the block.
        Vec3 centered = new Vec3(Math.floor(feet.x) + 0.5, feet.y, Math.floor(feet.z) + 0.5);
        return fitsAt(player, centered) ? centered : null;
    }

    /**
     * Whether the player's box, slightly shrunk, fits at the feet position.
     */
    private static boolean fitsAt(Player player, Vec3 feet) {
        AABB box = player.getBoundingBox().move(feet.subtract(player.position()));
        // The tiny shrink keeps surfaces that merely touch, such as the floor under the feet, from
        // counting as a collision.
        return player.level().noCollision(player, box.deflate(1e-7));
    }

    /**
     * Teleports the player, with sound and particles at both ends, if they
     * may teleport and the spot is in range, loaded and free.
     */
    static boolean teleport(ServerPlayer player, Vec3 to) {
        // The range runs from the eyes to the feet spot, with 1.5 blocks of slack: at most 33.5
        // blocks.
        if (!teleports(player) || to.distanceTo(player.getEyePosition()) > TELEPORT_RANGE + 1.5
                || !player.level().hasChunkAt(BlockPos.containing(to)) || !fitsAt(player, to)) {
            return false;
        }
        Vec3 from = player.position();
        burst(player.level(), player, from);
        player.connection.teleport(to.x, to.y, to.z, player.getYRot(), player.getXRot());
        // The fall distance is reset so a fall carried before the blink does no damage on landing.
        player.resetFallDistance();
        burst(player.level(), player, to);
        return true;
    }

    private static void burst(ServerLevel level, Player player, Vec3 at) {
        double width = player.getBbWidth();
        double height = player.getBbHeight();
        // With no excluded player, everyone nearby hears the sound, the teleporting player
        // included.
        level.playSound(null, at.x, at.y, at.z, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1f, 1f);
        level.sendParticles(ParticleTypes.PORTAL,
                at.x, at.y + height / 2, at.z, 40, width / 2, height / 2, width / 2, 0.4);
    }
}
