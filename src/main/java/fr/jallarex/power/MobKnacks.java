package fr.jallarex.power;

import fr.jallarex.network.PowerState;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The mob-swarm actions that do more than play a sound (see
 * {@link MobActions}): an ink cloud, invisibility, egg-laying, grazing,
 * digging for seeds, mimicked cries, and the puffer's sting
 * (see {@link #pufferSting}).
 */
final class MobKnacks {
    private MobKnacks() {
    }

    private static final double INK_RADIUS = 4.0;
    private static final int INK_BLINDNESS = 100;
    private static final int INVISIBILITY_TICKS = 600;
    private static final int DIG_TICKS = 40;
    private static final double DIG_STRAY = 2.0;

    /**
     * The 17 parrot imitations, one picked at random by MIMIC.
     */
    private static final SoundEvent[] CRIES = {
            SoundEvents.PARROT_IMITATE_BLAZE, SoundEvents.PARROT_IMITATE_CREEPER,
            SoundEvents.PARROT_IMITATE_ENDERMITE, SoundEvents.PARROT_IMITATE_EVOKER,
            SoundEvents.PARROT_IMITATE_GHAST, SoundEvents.PARROT_IMITATE_HUSK,
            SoundEvents.PARROT_IMITATE_PHANTOM, SoundEvents.PARROT_IMITATE_PILLAGER,
            SoundEvents.PARROT_IMITATE_RAVAGER, SoundEvents.PARROT_IMITATE_SKELETON,
            SoundEvents.PARROT_IMITATE_SLIME, SoundEvents.PARROT_IMITATE_SPIDER,
            SoundEvents.PARROT_IMITATE_VINDICATOR, SoundEvents.PARROT_IMITATE_WARDEN,
            SoundEvents.PARROT_IMITATE_WITCH, SoundEvents.PARROT_IMITATE_WITHER,
            SoundEvents.PARROT_IMITATE_ZOMBIE
    };

    /**
     * The server half of an action: its effect and its sound. The target of
     * the targeted actions arrives in {@code aimed}.
     *
     * @return whether the action happened
     */
    static boolean use(MobAction action, ServerPlayer player, ServerLevel level, PowerState state, Vec3 aimed) {
        // Any action not listed below returns false. Every other listed case falls through to
        // true.
        switch (action) {
            case DASH -> MobActions.sound(level, player, SoundEvents.CAMEL_DASH);
            // Only the exact id "zombie_nautilus" gets its own dash sound; every other mob gets
            // the plain nautilus dash.
            case SWIM_DASH -> MobActions.sound(level, player, MobAction.mobId(state.mob()).equals("zombie_nautilus")
                    ? SoundEvents.ZOMBIE_NAUTILUS_DASH : SoundEvents.NAUTILUS_DASH);
            // The sound follows the pose just taken.
            case ROLL_UP -> MobActions.sound(level, player, state.mobPose()
                    ? SoundEvents.ARMADILLO_ROLL : SoundEvents.ARMADILLO_UNROLL_FINISH);
            case PUFF_UP -> MobActions.sound(level, player, state.mobPose()
                    ? SoundEvents.PUFFER_FISH_BLOW_UP : SoundEvents.PUFFER_FISH_BLOW_OUT);
            case INK -> ink(player, level, MobAction.mobId(state.mob()).equals("glow_squid"));
            case INVISIBILITY -> {
                player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, INVISIBILITY_TICKS));
                MobActions.sound(level, player, SoundEvents.WANDERING_TRADER_DRINK_POTION);
            }
            case LAY_EGG -> {
                // An egg item dropped at the player's feet.
                ItemEntity egg = new ItemEntity(level, player.getX(), player.getY() + 0.2, player.getZ(),
                        new ItemStack(Items.EGG));
                // The default pickup delay keeps the player from picking the egg straight back up.
                egg.setDefaultPickUpDelay();
                level.addFreshEntity(egg);
                MobActions.sound(level, player, SoundEvents.CHICKEN_EGG);
            }
            // The targeted actions report whether they could act on the block.
            case GRAZE -> {
                return graze(player, level, BlockPos.containing(aimed));
            }
            case DIG -> {
                return dig(player, level, state, BlockPos.containing(aimed));
            }
            case MIMIC -> MobActions.sound(level, player.position(),
                    CRIES[player.getRandom().nextInt(CRIES.length)], 0.7f,
                    1f + (player.getRandom().nextFloat() - player.getRandom().nextFloat()) * 0.2f);
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * The squid's ink: a cloud of particles and a 5-second blindness for
     * every living entity within 4 blocks.
     */
    private static void ink(ServerPlayer player, ServerLevel level, boolean glow) {
        // The cloud starts at the middle of the player's height.
        Vec3 at = player.position().add(0, player.getBbHeight() / 2, 0);
        level.sendParticles(glow ? ParticleTypes.GLOW_SQUID_INK : ParticleTypes.SQUID_INK,
                at.x, at.y, at.z, 30, 0.4, 0.4, 0.4, 0.15);
        MobActions.sound(level, player, glow ? SoundEvents.GLOW_SQUID_SQUIRT : SoundEvents.SQUID_SQUIRT);
        // The area is a box reaching 4 blocks past the player's box on every side, not a sphere.
        // The player is excluded, other players are not.
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(INK_RADIUS),
                e -> e != player && e.isAlive())) {
            // 100 ticks is 5 seconds.
            victim.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, INK_BLINDNESS));
        }
    }

    /**
     * Grazing: a grass block turns to dirt, a grass plant is destroyed, if
     * {@link BuildGuard#mayTake} allows it; the player gains a little food.
     */
    private static boolean graze(ServerPlayer player, ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        boolean block = state.is(Blocks.GRASS_BLOCK);
        // The block type is checked first, so mayTake only ever sees grass.
        if (!(block || isGrassPlant(state)) || !BuildGuard.mayTake(player, pos, state)) {
            return false;
        }
        // The break event plays the block's particles and sound.
        if (block) {
            level.levelEvent(2001, pos, Block.getId(state));
            // UPDATE_CLIENTS sends the change to clients without notifying neighbouring blocks.
            level.setBlock(pos, Blocks.DIRT.defaultBlockState(), Block.UPDATE_CLIENTS);
        } else {
            // false means the plant drops nothing.
            level.destroyBlock(pos, false);
        }
        // 2 food points, one full icon on the hunger bar.
        player.getFoodData().eat(2, 0.1f);
        return true;
    }

    /**
     * The plants that grazing eats.
     */
    private static boolean isGrassPlant(BlockState state) {
        return state.is(Blocks.SHORT_GRASS) || state.is(Blocks.FERN) || state.is(Blocks.TALL_GRASS);
    }

    /**
     * The sniffer's dig: 2 seconds of digging on a diggable block with air
     * above, then a torchflower seed or pitcher pod dropped on top of it.
     * Straying more than 2 blocks away or the block changing stops the dig.
     */
    private static boolean dig(ServerPlayer player, ServerLevel level, PowerState state, BlockPos pos) {
        BlockState ground = level.getBlockState(pos);
        // Air above is checked only here; later changes above the block do not stop the dig.
        if (!ground.is(BlockTags.SNIFFER_DIGGABLE_BLOCK) || !level.isEmptyBlock(pos.above())
                || !BuildGuard.mayAct(player, pos)) {
            return false;
        }
        // Straying is measured from where the dig began, not from the player's latest position.
        Vec3 start = player.position();
        MobActions.sound(level, player, SoundEvents.SNIFFER_DIGGING);
        // Returning true ends the dig, whether it was aborted or finished; false keeps it running.
        MobActions.start(player, state.mob(), (p, l, age) -> {
            // Block states are shared instances, so any change of state, even of a single
            // property, stops the dig.
            if (p.position().distanceTo(start) > DIG_STRAY || l.getBlockState(pos) != ground) {
                return true;
            }
            // Particles every 4th tick, so 10 bursts over 40 ticks.
            if (age % 4 == 0) {
                l.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                        pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, 6, 0.3, 0.05, 0.3, 0);
            }
            // The seed drops on the first tick whose age reaches 39 (DIG_TICKS - 1).
            if (age < DIG_TICKS - 1) {
                return false;
            }
            ItemStack seed = new ItemStack(p.getRandom().nextBoolean()
                    ? Items.TORCHFLOWER_SEEDS : Items.PITCHER_POD);
            ItemEntity item = new ItemEntity(l, pos.getX() + 0.5, pos.getY() + 1.1, pos.getZ() + 0.5, seed);
            item.setDefaultPickUpDelay();
            l.addFreshEntity(item);
            MobActions.sound(l, p, SoundEvents.SNIFFER_DROP_SEED);
            return true;
        });
        // True means the dig started; the seed may still never drop.
        return true;
    }

    /**
     * The puffer's sting: every living entity touching the player that is not
     * already hurt takes damage and poison; creative and spectator players
     * are spared.
     */
    static void pufferSting(ServerPlayer player) {
        ServerLevel level = player.level();
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(0.3),
                e -> e != player && e.isAlive() && e.hurtTime == 0
                        && (!(e instanceof Player other) || !other.isCreative() && !other.isSpectator()))) {
            // 3 damage is 1.5 hearts, counted as an attack by the player.
            victim.hurt(level.damageSources().playerAttack(player), 3f);
            // 120 ticks is 6 seconds of poison.
            victim.addEffect(new MobEffectInstance(MobEffects.POISON, 120));
            MobActions.sound(level, victim.position(), SoundEvents.PUFFER_FISH_STING, 1f, 1f);
        }
    }
}
