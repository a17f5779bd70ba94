package fr.jallarex.power;

import fr.jallarex.ability.Ability;
import fr.jallarex.mixin.MobAccess;
import fr.jallarex.mixin.NearestAttackableTargetGoalAccess;
import fr.jallarex.network.PowerState;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * MobDisguise: a mob-swarm player is hidden from mobs unless one of their
 * targeting goals would hunt the player's mob kind. The goal's target
 * conditions are run against a sample entity of that kind, placed where the
 * player stands. Wardens are never fooled.
 *
 * Hitting a mob breaks the disguise towards that mob for
 * {@link #PROVOKED_TICKS} ticks.
 */
public final class MobCamouflage {
    /**
     * 600 ticks is 30 seconds at 20 ticks per second.
     */
    public static final int PROVOKED_TICKS = 600;

    private MobCamouflage() {
    }

    private record Provocation(UUID player, long time) {
    }

    /**
     * Weak keys let a mob that is gone drop out of the map. Each mob keeps only its last
     * provocation, so a hit by a second player replaces the first player's.
     */
    private static final Map<LivingEntity, Provocation> PROVOKED = new WeakHashMap<>();
    /**
     * One sample per level and mob type, reused on every check. Weak keys and weakly held samples
     * let a level's samples go with the level.
     */
    private static final Map<Level, Map<EntityType<?>, WeakReference<Entity>>> SAMPLES = new WeakHashMap<>();

    /**
     * Whether {@code attacker} does not see {@code target} as a player.
     */
    public static boolean hidesFrom(LivingEntity attacker, LivingEntity target) {
        // Only server-side mobs looking at players are considered; in every other case nothing is
        // hidden.
        if (!(target instanceof Player player) || !(attacker instanceof Mob mob) || attacker.level().isClientSide()) {
            return false;
        }
        if (attacker instanceof Warden) {
            return false;
        }
        MobTraits traits = MobPowers.allowedTraits(player, Ability.MOB_DISGUISE);
        if (traits == null) {
            return false;
        }
        Provocation provocation = PROVOKED.get(attacker);
        // A provocation counts only for the player who hit and only inside the window. Expired
        // entries stay until overwritten or collected.
        if (provocation != null && provocation.player().equals(player.getUUID())
                && attacker.level().getGameTime() - provocation.time() < PROVOKED_TICKS) {
            return false;
        }
        return !hunts(mob, player, traits);
    }

    /**
     * A player's hit breaks the disguise towards the victim for a while.
     */
    public static void onHurtBy(LivingEntity victim, @Nullable LivingEntity attacker) {
        if (attacker instanceof Player player && !victim.level().isClientSide()) {
            PROVOKED.put(victim, new Provocation(player.getUUID(), victim.level().getGameTime()));
        }
    }

    /**
     * Whether one of the mob's targeting goals on the player's mob kind
     * accepts a sample of that kind standing in for the player.
     */
    private static boolean hunts(Mob mob, Player player, MobTraits traits) {
        Entity prey = null;
        // Only the target selector is scanned; goals in the mob's other goal lists never reveal
        // the player.
        for (WrappedGoal wrapped : ((MobAccess) mob).jallarex$targetSelector().getAvailableGoals()) {
            if (!(wrapped.getGoal() instanceof NearestAttackableTargetGoal<?> goal)) {
                continue;
            }
            NearestAttackableTargetGoalAccess access = (NearestAttackableTargetGoalAccess) goal;
            Class<?> hunted = access.jallarex$targetType();
            // Player-hunting goals are skipped, as are goals on other kinds.
            if (Player.class.isAssignableFrom(hunted) || !hunted.isAssignableFrom(traits.entityClass())) {
                continue;
            }
            // The sample is made only once a matching goal turns up, then shared by the remaining
            // goals.
            if (prey == null) {
                prey = preyLike(player);
            }
            if (!(prey instanceof LivingEntity living)) {
                // A hunting goal on our kind whose prey we cannot evaluate:
                // assume the worst, stay detectable.
                return true;
            }
            try {
                // The ServerLevel cast relies on the client-side check in hidesFrom.
                if (access.jallarex$targetConditions().test((ServerLevel) mob.level(), mob, living)) {
                    return true;
                }
            } catch (RuntimeException ex) {
                // Conditions that fail on the sample count as a hunt.
                return true;
            }
        }
        return false;
    }

    @Nullable
    private static Entity preyLike(Player player) {
        PowerState state = PowerHitbox.stateOf(player);
        if (state == null || state.mob() == null) {
            return null;
        }
        EntityType<?> type = state.mob().type();
        // When sample returns null, nothing is stored, so that type is tried again on the next call.
        Map<EntityType<?>, WeakReference<Entity>> samples = SAMPLES.computeIfAbsent(player.level(), level -> new HashMap<>());
        WeakReference<Entity> ref = samples.get(type);
        Entity sample = ref == null ? null : ref.get();
        if (sample == null) {
            sample = MobTraits.sample(type, player.level());
            if (sample == null) {
                return null;
            }
            samples.put(type, new WeakReference<>(sample));
        }
        // The sample stands where the player stands and faces the same way.
        sample.setPos(player.getX(), player.getY(), player.getZ());
        sample.setYRot(player.getYRot());
        return sample;
    }
}
