package fr.jallarex.power;

import com.mojang.logging.LogUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.AmphibiousPathNavigation;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WallClimberNavigation;
import net.minecraft.world.entity.ai.navigation.WaterBoundPathNavigation;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.chicken.Chicken;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Enderman;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Classifies a mob from its {@link EntityType}.
 *
 * <p>The traits are measured rather than looked up in a table: one sample of the mob is built and
 * its pathfinder, hitbox and attributes are read. Results are cached per type.
 */
public record MobTraits(
        Class<? extends Entity> entityClass,
        float speed,
        float stepHeight,
        float jumpStrength,
        float flySpeed,
        float swimSpeed,
        int maxAir,
        boolean flies,
        boolean flutters,
        boolean climbs,
        boolean swims,
        boolean breathesWater,
        boolean fireImmune,
        boolean fallImmune,
        boolean teleports
) {

	private static final Logger LOG = LogUtils.getLogger();

	/** A player's base movement speed attribute, the baseline mob speeds are compared with. */
	public static final double PLAYER_SPEED = 0.1;

	/** Input factor applied to a player's forward movement. */
	private static final double PLAYER_INPUT = 0.98;

	/** Slowest and fastest a mob is allowed to read as, relative to a player. */
	public static final float MIN_SPEED = 0.3F;
	public static final float MAX_SPEED = 2.0F;

	/** The player baselines. */
	public static final float PLAYER_STEP = 0.6F;
	public static final float PLAYER_JUMP = 0.42F;
	public static final int PLAYER_AIR = 300;

	/** Swim speed of a swimming mob: a base plus a share of its movement speed attribute. */
	private static final float SWIM_BASE = 0.5F;
	private static final float SWIM_PER_SPEED = 1.7F;

	/** Flying speed that maps to a fly speed factor of 1. */
	private static final double REFERENCE_FLYING_SPEED = 0.4;

	private static final Map<EntityType<?>, MobTraits> CACHE = new ConcurrentHashMap<>();

	/**
	 * Cached per type only, so the level passed on the first call decides the result. Two threads
	 * may both miss and build their own sample; each returns its own result, and the cache keeps
	 * whichever was stored first.
	 */
	public static MobTraits of(EntityType<?> type, Level level) {
		MobTraits traits = CACHE.get(type);
		if (traits == null) {
			traits = read(type, level);
			CACHE.putIfAbsent(type, traits);
		}
		return traits;
	}

	/** Whether this type can be copied at all: it has to be a mob, and not the ender dragon. */
	public static boolean imitable(EntityType<?> type, Level level) {
		// Builds and caches a sample on the first call for a type, like of().
		Class<? extends Entity> cls = of(type, level).entityClass();
		return Mob.class.isAssignableFrom(cls) && !EnderDragon.class.isAssignableFrom(cls);
	}

	/**
	 * Builds a sample of {@code type} to read its traits from.
	 *
	 * <p>Built with {@link EntitySpawnReason#LOAD} and never added to the level.
	 *
	 * <p>Null when the mob cannot be built here at all.
	 */
	@Nullable
	public static Entity sample(EntityType<?> type, Level level) {
		try {
			// LinkageError is caught too, so a type whose classes fail to load still yields
			// neutral traits instead of throwing to the caller.
			return type.create(level, new EntitySpawnRequest(EntitySpawnReason.LOAD, true));
		} catch (RuntimeException | LinkageError e) {
			LOG.warn("Skin Deep: unable to build a {} to read its powers", type, e);
			return null;
		}
	}

	private static MobTraits read(EntityType<?> type, Level level) {
		Entity sample = sample(type, level);
		// A null sample or a non-living entity falls through to the neutral traits below.
		if (sample instanceof LivingEntity le) {
			PathNavigation nav = le instanceof Mob mob ? mob.getNavigation() : null;
			boolean swims = nav instanceof WaterBoundPathNavigation
					|| nav instanceof AmphibiousPathNavigation;
			boolean flies = nav instanceof FlyingPathNavigation
					|| le instanceof Bat || le instanceof Ghast || le instanceof Phantom
					|| le instanceof Vex || le instanceof Blaze || le instanceof WitherBoss;

			// Without the attribute this is 0.1, which the land formula turns into about 0.102,
			// later clamped up to MIN_SPEED.
			double rawSpeed = attr(le, Attributes.MOVEMENT_SPEED, PLAYER_SPEED);
			double speed;
			if (le instanceof AbstractHorse) {
				// Horses scale linearly against the player's base speed.
				speed = rawSpeed / PLAYER_SPEED;
			} else {
				// Villagers count at half their attribute.
				double move = rawSpeed * (le instanceof AbstractVillager ? 0.5 : 1.0);
				// 0.098 is PLAYER_SPEED times PLAYER_INPUT. Speed grows with the square of the
				// attribute: 0.25 gives 0.0625 / 0.098, about 0.64, and 0.3 gives about 0.92.
				speed = move * move / 0.098;
			}
			// Water-bound mobs get the slowest land speed.
			if (nav instanceof WaterBoundPathNavigation) {
				// This overrides the land formula, not the swim factor, which still uses rawSpeed.
				speed = MIN_SPEED;
			}

			// Without the attribute the ratio below is exactly 1.
			double flySpeed = attr(le, Attributes.FLYING_SPEED, REFERENCE_FLYING_SPEED);
			float jump = (float) attr(le, Attributes.JUMP_STRENGTH, PLAYER_JUMP);
			boolean breathes;
			try {
				// The sample was never added to a level, so a throwing override is read as "does
				// not breathe water".
				breathes = le.canBreatheUnderwater();
			} catch (RuntimeException ignored) {
				breathes = false;
			}

			// A swimmer with a speed attribute of 1.2 gets 0.5 + 1.7 × 1.2 = 2.54, under the 2.8
			// cap. Non-swimmers stay at 1.
			float swimFactor = swims
					? SWIM_BASE + SWIM_PER_SPEED * (float) rawSpeed
					: 1.0f;

			int air;
			try {
				// A negative value reads as 0, and anything above 24000 is capped there.
				air = Mth.clamp(le.getMaxAirSupply(), 0, 24000);
			} catch (RuntimeException ignored) {
				air = PLAYER_AIR;
			}

			return new MobTraits(
					le.getClass(),
					Mth.clamp((float) speed, MIN_SPEED, MAX_SPEED),
					Mth.clamp(le.maxUpStep(), 0.5F, 1.5F),
					Mth.clamp(jump, 0.3F, 1.2F),
					Mth.clamp((float) (flySpeed / REFERENCE_FLYING_SPEED), 0.6F, 1.6F),
					Mth.clamp(swimFactor, 0.6F, 2.8F),
					air,
					flies,
					le instanceof Chicken,
					nav instanceof WallClimberNavigation,
					swims,
					breathes,
					type.fireImmune(),
					type.builtInRegistryHolder().is(EntityTypeTags.FALL_DAMAGE_IMMUNE),
					le instanceof Enderman
			);
		}

		// Not a LivingEntity (or not buildable): neutral traits.
		return new MobTraits(sample != null ? sample.getClass() : Entity.class,
				1.0f, PLAYER_STEP, PLAYER_JUMP, 1.0f, 1.0f, PLAYER_AIR,
				false, false, false, false, false, type.fireImmune(),
				type.builtInRegistryHolder().is(EntityTypeTags.FALL_DAMAGE_IMMUNE), false);
	}

	/**
	 * Missing attributes take the fallback instead of going through getAttributeValue.
	 */
	private static double attr(LivingEntity le, Holder<Attribute> attribute, double fallback) {
		return le.getAttributes().hasAttribute(attribute)
				? le.getAttributeValue(attribute)
				: fallback;
	}
}
