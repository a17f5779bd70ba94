package fr.jallarex.power;

import fr.jallarex.ability.Abilities;
import fr.jallarex.ability.Ability;
import fr.jallarex.network.PowerState;
import fr.jallarex.server.SkillProgress;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Smother: a swarm player grips a mob. While held, the mob is slowed, loses its target, cannot
 * attack ({@link #disarmed}) and is bitten every {@link #DAMAGE_INTERVAL} ticks. The grip breaks
 * when the {@link Ability#SMOTHER} ability is no longer allowed, the mob stops being smotherable,
 * or it leaves {@link #HOLD_RANGE}; the slowdown is removed when it does.
 */
public final class SwarmSmother {
    public static final float  DAMAGE          = 2.0F;  // damage per bite
    public static final int    DAMAGE_INTERVAL = 40;    // ticks between bites
    public static final double SLOWDOWN        = -0.8;  // movement speed modifier on the held mob
    /** Range within which a grip can start. */
    public static final double GRAB_RANGE  = 6.0;
    /** Range within which an existing grip holds ({@link #holds}). */
    public static final double HOLD_RANGE  = 4.0;
    public static final float  MAX_HITBOX  = 0.5F; // largest hitbox side while smothering
    public static final float  EYE_ABOVE   = 0.8F; // eye this far above the held mob's top
    public static final float  MAX_EYE_HEIGHT = 3.0F;

    /**
     * start is the game time the grip began; bites are timed from it, not from the player's tick
     * count.
     */
    private record Grip(LivingEntity target, long start) {}

    /** Each player's current grip. */
    private static final Map<Player, Grip> TRACKED = new WeakHashMap<>();
    /** Held mobs and the player holding each. */
    private static final Map<LivingEntity, Player> HELD = new WeakHashMap<>();

    private SwarmSmother() {}

    /** Whether {@code entity} is a living mob the swarm may grip; the ender dragon, wither and warden are excluded. */
    public static boolean canSmother(@Nullable Entity entity) {
        // Only a Mob can be gripped, so plain living entities such as players and armor stands are
        // never targets.
        return entity instanceof Mob mob && mob.isAlive()
                && !(mob instanceof EnderDragon
                || mob instanceof WitherBoss
                || mob instanceof Warden);
    }

    /** Whether the state is a swarm smothering something, with no other power in use. */
    public static boolean isSmothering(@Nullable PowerState state) {
        // A negative smother() means no entity is held; any other value is looked up as an entity
        // id in target().
        return state != null && state.swarm() && state.smother() >= 0 && state.mob() == null
                && state.disguise() == null && state.transfer() == null && !state.climb() && !state.cube()
                && state.carry() == null;
    }

    /**
     * The mob the player is smothering while {@link #isSmothering smothering} and not a spectator,
     * if it can still be smothered; otherwise {@code null}.
     */
    @Nullable
    public static LivingEntity target(Player player) {
        PowerState state = PowerHitbox.stateOf(player);
        if (!isSmothering(state) || player.isSpectator()) return null;
        Entity entity = player.level().getEntity(state.smother());
        return canSmother(entity) ? (LivingEntity) entity : null;
    }

    /**
     * Whether the hold still holds: the mob is alive, in the player's level and within
     * {@link #HOLD_RANGE}. Tighter than {@link #GRAB_RANGE}.
     */
    public static boolean holds(Player player, LivingEntity target) {
        // Squared distances avoid a square root: 4.0 blocks compares as 16.0.
        return target.isAlive() && !target.isRemoved() && target.level() == player.level()
                && target.position().distanceToSqr(player.position()) <= HOLD_RANGE * HOLD_RANGE;
    }

    /** The player's hitbox while smothering: small, with the eye just above the held mob. */
    @Nullable
    public static Hitbox hitbox(Player player) {
        LivingEntity target = target(player);
        if (target == null) return null;
        // The hitbox never grows past the mob's smaller side. A 0.6 by 1.95 mob gives foot 0.5 and
        // eye min(2.75, 3.0) = 2.75, and a 0.4 by 0.7 mob gives foot 0.4 and eye 1.5.
        float foot = Math.min(MAX_HITBOX, Math.min(target.getBbWidth(), target.getBbHeight()));
        return new Hitbox(foot, foot, Math.min(target.getBbHeight() + EYE_ABOVE, MAX_EYE_HEIGHT));
    }

    /** A smothering player is not pushed by entities. */
    public static boolean noPush(Object entity) {
        return entity instanceof Player player && isSmothering(PowerHitbox.stateOf(player));
    }

    /** On the server, a held mob cannot attack. */
    public static boolean disarmed(LivingEntity attacker) {
        // This is always false on the client, so only the server blocks the held mob's attacks.
        return !attacker.level().isClientSide() && HELD.containsKey(attacker);
    }

    public static void onServerTick(ServerPlayer player) {
        LivingEntity target = target(player);

        // The state alone is not enough: the ability must still be allowed and the mob in hold range.
        if (target != null && !(holdsAllowed(player) && holds(player, target))) target = null;

        // A grip on a different mob, or on none, is released before anything else, so the old mob
        // loses its slowdown before a new one is gripped.
        Grip grip = TRACKED.get(player);
        if (grip != null && grip.target() != target) {
            release(player, grip.target());
            grip = null;
        }

        if (target == null) return;

        if (grip == null) {
            // Starting a grip needs the mob within grab range.
            if (target.position().distanceToSqr(player.position()) > GRAB_RANGE * GRAB_RANGE) return;
            // The first bite lands DAMAGE_INTERVAL ticks after this. A grip started at tick 1000
            // bites at 1040, 1080 and so on.
            grip = new Grip(target, player.level().getGameTime());
            TRACKED.put(player, grip);
            HELD.put(target, player);
        }

        // The slowdown is set again on every tick the grip lasts, not only when the grip starts.
        MobPowers.setModifier(target.getAttribute(Attributes.MOVEMENT_SPEED),
                "smothered", SLOWDOWN, true);

        // The target is cleared every tick, so a mob that picks a target again loses it on the
        // next tick.
        if (target instanceof Mob mob && mob.getTarget() != null) mob.setTarget(null);

        // Bite once every DAMAGE_INTERVAL ticks of holding.
        long held = player.level().getGameTime() - grip.start();
        // held > 0 skips the tick the grip started on.
        if (held > 0 && held % DAMAGE_INTERVAL == 0) bite(player, target);
    }

    /** Whether the player is still allowed to smother. */
    private static boolean holdsAllowed(ServerPlayer player) {
        return Abilities.allows(player, Ability.SMOTHER);
    }

    /**
     * One bite of {@link #DAMAGE}. A surviving target keeps its motion (no knockback); a killed one
     * counts toward the player's skill progress.
     */
    private static void bite(ServerPlayer player, LivingEntity target) {
        // The velocity is saved before the hurt call and put back afterwards, which cancels the
        // knockback on a mob that survives.
        Vec3 velocity = target.getDeltaMovement();
        target.hurtServer(player.level(), player.damageSources().playerAttack(player), DAMAGE);
        if (target.isAlive()) target.setDeltaMovement(velocity);
        else SkillProgress.onSmothered(player, target.getType());
        // The hurt can give the mob a new target, so it is cleared again here.
        if (target instanceof Mob mob) mob.setTarget(null);
    }

    private static void release(Player player, LivingEntity target) {
        TRACKED.remove(player);
        // The slowdown and the HELD entry are removed only while this player is the mob's recorded
        // holder. If another player gripped the mob later, that player's hold stays. This player's
        // TRACKED entry is always removed.
        if (HELD.get(target) == player) {
            HELD.remove(target);
            MobPowers.setModifier(target.getAttribute(Attributes.MOVEMENT_SPEED),
                    "smothered", 0.0, true);
        }
    }

    /**
     * Without this call the held mob would stay slowed and unable to attack after its holder
     * leaves.
     */
    public static void onLoggedOut(Player player) {
        Grip grip = TRACKED.get(player);
        if (grip != null) release(player, grip.target());
    }
}
