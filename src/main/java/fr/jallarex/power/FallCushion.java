package fr.jallarex.power;

import fr.jallarex.ability.Abilities;
import fr.jallarex.ability.Ability;
import fr.jallarex.network.PowerState;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * What the held powers do to falls and explosions: for a player in swarm form with the matching
 * ability, fall damage can be halved and fall or explosion damage is capped so it leaves at least
 * {@link #MIN_HEALTH} of the health pool.
 */
public final class FallCushion {
    /** Factor applied to fall damage multipliers for cushioned players. */
    public static final float DAMAGE_FACTOR = 0.5f;

    /** Health left after a cushioned blow, counted over health plus absorption. */
    public static final float MIN_HEALTH = 1;

    private FallCushion() {}

    /** {@code multiplier} scaled by {@link #DAMAGE_FACTOR} when the entity is cushioned against falls. */
    public static float fallMultiplier(Object entity, float multiplier) {
        // Example: multiplier 1.0 becomes 0.5.
        return cushioned(entity, Ability.FALLS) != null ? multiplier * DAMAGE_FACTOR : multiplier;
    }

    /**
     * The damage a hit from {@code source} deals the entity: fall and explosion damage to a cushioned
     * player is capped so it stays above lethal; anything else passes untouched.
     */
    public static float capDamage(Object entity, DamageSource source, float damage) {
        // Fall is tested first, so a source tagged both fall and explosion counts as a fall.
        Ability ability = source.is(DamageTypeTags.IS_FALL) ? Ability.FALLS
                : source.is(DamageTypeTags.IS_EXPLOSION) ? Ability.EXPLOSIONS : null;
        if (ability == null) {
            return damage;
        }
        Player player = cushioned(entity, ability);
        if (player == null) {
            return damage;
        }
        // Health 6 with absorption 4 allows 9. At 1 or below it allows 0, so a cushioned hit then
        // deals nothing.
        float survivable = Math.max(0, player.getHealth() + player.getAbsorptionAmount() - MIN_HEALTH);
        // Never raises the damage; it only lowers it.
        return Math.min(damage, survivable);
    }

    /** The entity as a player, iff it is in swarm form and allowed {@code protection}. */
    @Nullable
    private static Player cushioned(Object entity, Ability protection) {
        // Non-players are never cushioned.
        if (entity instanceof Player player) {
            PowerState state = PowerHitbox.stateOf(player);
            // With no power state the player is not cushioned.
            return state != null && state.swarm() && Abilities.allows(player, protection) ? player : null;
        }
        return null;
    }
}
