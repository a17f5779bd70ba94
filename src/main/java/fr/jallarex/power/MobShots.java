/*
 * Spawns the ranged attack a player makes while in a creature form, choosing the projectile by
 * action. Most shots are placed at MobActions.muzzle and added to the level at once. The blaze
 * volley and the ghast fireball instead run as per-tick callbacks through MobActions.start, and
 * each callback returns true when it is finished. Two helpers place shots: add only positions
 * projectiles whose constructor already set their direction, while launch also aims them along the
 * look vector with a speed and an inaccuracy. fire returns false for a bullet with no target and
 * for any action this switch does not handle.
 */
package fr.jallarex.power;

import fr.jallarex.network.MobForm;

import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.projectile.LlamaSpit;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ShulkerBullet;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.entity.projectile.hurtingprojectile.LargeFireball;
import net.minecraft.world.entity.projectile.hurtingprojectile.SmallFireball;
import net.minecraft.world.entity.projectile.hurtingprojectile.WitherSkull;
import net.minecraft.world.entity.projectile.hurtingprojectile.windcharge.WindCharge;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownSplashPotion;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The ranged attacks a hosted creature lets loose: thrown or shot projectiles, elemental bursts, and
 * charged blasts.
 */
final class MobShots {
    /**
     * Shots per blaze volley. The callback fires when age is a multiple of 6 and ends once age
     * reaches (3 - 1) * 6 = 12, so if age counts from zero it fires at ages 0, 6 and 12.
     */
    private static final int BLAZE_SHOTS = 3;
    private static final int BLAZE_SHOT_GAP = 6;
    /**
     * Ticks the ghast callback waits before firing; the warning sound plays as soon as the action
     * starts.
     */
    private static final int GHAST_WINDUP = 10;
    /**
     * Chance that a wither skull is dangerous: nextFloat() < 0.05 holds for about one skull in
     * twenty.
     */
    private static final float BLUE_SKULL = 0.05F;

    private MobShots() {}

    /** Fires the shot; {@code false} when it needs a target and there is none. */
    static boolean fire(MobAction action, ServerPlayer player, ServerLevel level, MobForm form, @Nullable Entity target) {
        // The lambdas capture this random too, so later volley ticks keep drawing spread from the
        // player's source.
        RandomSource random = player.getRandom();

        switch (action) {
            case FIREBALLS -> {
                MobActions.start(player, form, (p, l, age) -> {
                    if (age % BLAZE_SHOT_GAP == 0) {
                        // Each shot gets its own jitter from spread, so the three fireballs fan
                        // out slightly instead of stacking.
                        add(l, smallFireball(l, p, spread(p.getLookAngle(), random, 0.04)), p);
                        MobActions.sound(l, p, SoundEvents.BLAZE_SHOOT);
                    }
                    return age >= (BLAZE_SHOTS - 1) * BLAZE_SHOT_GAP;
                });
                return true;
            }
            case GHAST_FIREBALL ->  {
                // The warning sounds first; the fireball follows after the wind-up.
                MobActions.sound(level, player.position(), SoundEvents.GHAST_WARN, 3.0F, 1.0F);
                MobActions.start(player, form, (p, l, age) -> {
                    // Returning false keeps the callback alive during the wind-up. Returning true
                    // after the single shot below means only one fireball is fired.
                    if (age < GHAST_WINDUP) {
                        return false;
                    }
                    add(l, largeFireball(l, p, p.getLookAngle()), p);
                    MobActions.sound(l, p.position(), SoundEvents.GHAST_SHOOT, 3.0F, 1.0F);
                    return true;
                });
                return true;
            }
            case WITHER_SKULL -> {
                WitherSkull skull = witherSkull(level, player, player.getLookAngle());
                if (random.nextFloat() < BLUE_SKULL) {
                    // A dangerous skull is the blue variant.
                    skull.setDangerous(true);
                }
                add(level, skull, player);
                MobActions.sound(level, player, SoundEvents.WITHER_SHOOT);
                return true;
            }
            case ARROW, BOLT -> {
                boolean bolt = action == MobAction.BOLT;
                // The arrow's effect depends on the mob id. Pickup is disallowed so these shots
                // cannot be collected as items.
                AbstractArrow arrow = arrow(level, player, MobAction.mobId(form));
                arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
                // A bolt flies about twice as fast as an arrow (3.15 against 1.6), with the same
                // 0.5 inaccuracy.
                launch(level, arrow, player, bolt ? 3.15F : 1.6F, 0.5F);
                MobActions.sound(level, player, bolt ? SoundEvents.CROSSBOW_SHOOT : SoundEvents.SKELETON_SHOOT);
                return true;
            }
            case TRIDENT -> {
                // Throws a copy of the held trident, or a plain one when nothing is held.
                ItemStack held = MobAction.held(form);
                ThrownTrident trident = new ThrownTrident(level, player,
                        held.isEmpty() ? new ItemStack(Items.TRIDENT) : held.copy());
                trident.pickup = AbstractArrow.Pickup.DISALLOWED;
                launch(level, trident, player, 1.6F, 0.5F);
                MobActions.sound(level, player, SoundEvents.DROWNED_SHOOT);
                return true;
            }
            case SPIT -> {
                // This constructor takes only the type and level, so the owner is set by hand.
                // Spit then launches slower and with more scatter (2.0) than arrows.
                LlamaSpit spit = new LlamaSpit(EntityTypes.LLAMA_SPIT, level);
                spit.setOwner(player);
                launch(level, spit, player, 1.5F, 2.0F);
                MobActions.sound(level, player, SoundEvents.LLAMA_SPIT);
                return true;
            }
            case SNOWBALL -> {
                launch(level, snowball(level, player), player, 1.6F, 1.0F);
                MobActions.sound(level, player.position(), SoundEvents.SNOW_GOLEM_SHOOT, 1.0F,
                        0.4F / (random.nextFloat() * 0.4F + 0.8F));
                return true;
            }
            case POTION -> {
                // One of four kinds, thrown above the look direction so it arcs.
                Projectile potion = potion(level, player, random.nextInt(4));
                potion.setPos(MobActions.muzzle(player));
                // Lowering the pitch by 20 degrees aims above the view, giving the arc.
                // shootFromRotation is used here rather than launch so the aim can be offset; the
                // speed is 0.75 and the inaccuracy 1.0.
                potion.shootFromRotation(player, player.getXRot() - 20.0F, player.getYRot(), 0.0F, 0.75F, 1.0F);
                level.addFreshEntity(potion);
                MobActions.sound(level, player, SoundEvents.WITCH_THROW);
                return true;
            }
            case WIND_CHARGE -> {
                Vec3 at = MobActions.muzzle(player);
                // The charge is built directly at the muzzle coordinates, so it skips add and
                // launch and is aimed with speed 1.5.
                WindCharge charge = new WindCharge(player, level, at.x, at.y, at.z);
                charge.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0F, 1.5F, 1.0F);
                level.addFreshEntity(charge);
                MobActions.sound(level, player, SoundEvents.BREEZE_SHOOT);
                return true;
            }
            case BULLET -> {
                // A shulker bullet homes on an entity, so without a target nothing is spawned and
                // the caller sees false.
                if (target == null) {
                    return false;
                }
                level.addFreshEntity(new ShulkerBullet(level, player, target, Direction.Axis.Y));
                MobActions.sound(level, player, SoundEvents.SHULKER_SHOOT);
                return true;
            }
            default -> {
                // Actions without a projectile here report failure instead of firing.
                return false;
            }
        }
    }

    private static SmallFireball smallFireball(ServerLevel level, ServerPlayer player, Vec3 dir) {
        return new SmallFireball(level, player, dir);
    }

    private static LargeFireball largeFireball(ServerLevel level, ServerPlayer player, Vec3 dir) {
        // The final argument, 1, is the explosion power given to the fireball.
        return new LargeFireball(level, player, dir, 1);
    }

    private static WitherSkull witherSkull(ServerLevel level, ServerPlayer player, Vec3 dir) {
        return new WitherSkull(level, player, dir);
    }

    private static void add(ServerLevel level, Projectile projectile, ServerPlayer player) {
        // The constructors used with add already set the direction, so only the start point is
        // fixed here.
        projectile.setPos(MobActions.muzzle(player));
        level.addFreshEntity(projectile);
    }

    private static void launch(ServerLevel level, Projectile projectile, ServerPlayer player, float speed, float spread) {
        projectile.setPos(MobActions.muzzle(player));
        Vec3 look = player.getLookAngle();
        // This aims the shot along the look vector at the given speed, scattered by the spread
        // value.
        projectile.shoot(look.x, look.y, look.z, speed, spread);
        level.addFreshEntity(projectile);
    }

    private static Vec3 spread(Vec3 dir, RandomSource random, double amount) {
        // triangle(0, amount) draws values between -amount and amount that cluster near zero. With
        // amount 0.04, each axis shifts by less than 0.04 before the vector is rescaled to length
        // one.
        return dir.add(
                random.triangle(0.0, amount),
                random.triangle(0.0, amount),
                random.triangle(0.0, amount)).normalize();
    }

    /**
     * The arrow its kind shoots: the stray's slows, the bogged arrow poisons, the parched one weakens,
     * the rest are plain.
     */
    private static AbstractArrow arrow(ServerLevel level, ServerPlayer player, String mob) {
        // Every kind starts as a plain arrow, and an effect is added only for the three ids below.
        Arrow arrow = new Arrow(level, player, new ItemStack(Items.ARROW), null);
        switch (mob) {
            // 600 ticks is thirty seconds of slowness; the poison below lasts 100 ticks, five
            // seconds.
            case "stray" -> arrow.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 600));
            case "bogged" -> arrow.addEffect(new MobEffectInstance(MobEffects.POISON, 100));
            case "parched" -> arrow.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 600));
            // Unknown or empty ids keep the plain arrow.
            default -> {}
        }
        return arrow;
    }

    private static Projectile snowball(ServerLevel level, ServerPlayer player) {
        return new Snowball(level, player, new ItemStack(Items.SNOWBALL));
    }

    /** One of four splash potions: harming, slowness, poison or weakness. */
    private static Projectile potion(ServerLevel level, ServerPlayer player, int which) {
        Holder<Potion> kind = switch (which) {
            case 0 -> Potions.HARMING;
            case 1 -> Potions.SLOWNESS;
            case 2 -> Potions.POISON;
            // Any value other than 0, 1 or 2 falls through to weakness.
            default -> Potions.WEAKNESS;
        };
        // The splash potion item carries the chosen potion, which decides the effect when the
        // thrown potion shatters.
        ItemStack stack = PotionContents.createItemStack(Items.SPLASH_POTION, kind);
        return new ThrownSplashPotion(level, player, stack);
    }
}
