package fr.jallarex.client.dev;

import fr.jallarex.client.KeyBindings;
import fr.jallarex.client.form.Forms;
import fr.jallarex.client.form.PlayerForm;
import fr.jallarex.network.PowerState;
import fr.jallarex.power.MobAction;
import fr.jallarex.power.MobActions;
import fr.jallarex.power.PowerHitbox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Dev auto-test steps for the mob forms' powers: each form is taken from a
 * summoned mob, its power is used, and the steps check that the server took
 * it and that it did what it should.
 */
final class MobActionSteps {

    /** The default victim of the powers that need a target. */
    private static final String HUSK = "minecraft:husk";

    /** The projectile types counted before each use. */
    private static final String[] SHOTS = {
	"small_fireball", "fireball", "wither_skull", "arrow", "trident",
	"llama_spit", "snowball", "potion", "splash_potion", "wind_charge", "shulker_bullet"
    };

    /** The player's projectiles of each type before each use, to spot the new ones. */
    private static final Map<String, Integer> BASELINE = new HashMap<>();

    private MobActionSteps() {
    }

    static List<DevAutoTest.Step> steps(Minecraft mc) {
	List<DevAutoTest.Step> steps = new ArrayList<>();

	/* Away from the start, with an empty hand. */
	steps.add(new DevAutoTest.Step("mob actions", 40, () -> {
	    start = mc.player.position();
	    // The hand is emptied so the use key takes a form instead of using an item.
	    DevGame.command(mc, "item replace entity @s weapon.mainhand with minecraft:air");
	    DevGame.command(mc, "tp @s ~ ~ ~-220 -90 0");
	}));
	/* Creative on easy, and no mobs spawn during the tour. */
	steps.add(new DevAutoTest.Step("creative for the actions", 5, () -> {
	    // A shift left held from earlier would change what the use key does.
	    mc.options.keyShift.setDown(false);
	    DevGame.command(mc, "gamemode creative");
	    DevGame.command(mc, "difficulty easy");
	    DevGame.gameRule(mc, "doMobSpawning", false);
	}));

	/* The shooting forms, each counting its new projectiles. */
	shoot(mc, steps, "blaze", null, MobAction.FIREBALLS, 16, 3, "small_fireball");
	shoot(mc, steps, "ghast", null, MobAction.GHAST_FIREBALL, 16, 1, "fireball");
	shoot(mc, steps, "wither", null, MobAction.WITHER_SKULL, 3, 1, "wither_skull");
	shoot(mc, steps, "skeleton", "bow", MobAction.ARROW, 3, 1, "arrow");
	shoot(mc, steps, "stray", "bow", MobAction.ARROW, 3, 1, "arrow");
	shoot(mc, steps, "bogged", "bow", MobAction.ARROW, 3, 1, "arrow");
	shoot(mc, steps, "pillager", "crossbow", MobAction.BOLT, 3, 1, "arrow");
	shoot(mc, steps, "drowned", "trident", MobAction.TRIDENT, 3, 1, "trident");
	shoot(mc, steps, "llama", null, MobAction.SPIT, 3, 1, "llama_spit");
	shoot(mc, steps, "snow_golem", null, MobAction.SNOWBALL, 3, 1, "snowball");
	shoot(mc, steps, "witch", null, MobAction.POTION, 3, 1, "potion", "splash_potion");
	shoot(mc, steps, "breeze", null, MobAction.WIND_CHARGE, 3, 1, "wind_charge");

	/* The shulker's bullet, aimed at the husk. */
	steps.addAll(imitate(mc, "shulker", null));
	steps.addAll(use(mc, "shulker", MobAction.BULLET, 5.0,
		6, () -> {
		    return newShots(mc, "shulker_bullet") >= 1 ? null : "no shulker bullet at the husk";
		}, true));

	/* The creeper's explosion has to hurt the husk, end the form and blow
	 * the swarm apart. */
	steps.addAll(imitate(mc, "creeper", null));
	steps.addAll(use(mc, "creeper", MobAction.EXPLODE, 2.5,
		40, () -> {
		    PowerState state = PowerHitbox.stateOf(mc.player);
		    PlayerForm form = Forms.get(mc.player.getId());
		    float torn = form != null ? form.lastBlastTorn() : 0;
		    DevAutoTest.log(String.format(
			    "creeper: husk health %.1f, still a mob %s, %.0f%% of the body blown off",
			    huskHealth(mc), state != null && state.mob() != null, torn * 100));
		    DevAutoTest.shot(mc, "150-creeper-burst");
		    // A husk has 20 health at most; a husk killed outright reads 0 and passes.
		    if (huskHealth(mc) >= 20)
			return "the creeper's explosion did not hurt the husk";
		    if (state != null && state.mob() != null)
			return "the creeper form did not end with its explosion";
		    // Half of the body at least has to be torn off; without a form torn reads 0 and fails.
		    if (torn < 0.5f)
			return "the swarm was not blown apart by the creeper's explosion";
		    return null;
		}, false));
	steps.add(new DevAutoTest.Step("built up after the creeper", 90, () -> {
	    // The ground is rebuilt at the tour's starting height over a 15 by 15 area: dirt from 5 to
	    // 2 blocks below, grass at 1 below, air up to 4 above.
	    int x = Mth.floor(mc.player.getX()), y = Mth.floor(start.y), z = Mth.floor(mc.player.getZ());
	    DevGame.command(mc, String.format(Locale.ROOT, "fill %d %d %d %d %d %d minecraft:dirt",
		    x - 7, y - 5, z - 7, x + 7, y - 2, z + 7));
	    DevGame.command(mc, String.format(Locale.ROOT, "fill %d %d %d %d %d %d minecraft:grass_block",
		    x - 7, y - 1, z - 7, x + 7, y - 1, z + 7));
	    /* Clears the space over the rebuilt ground. */
	    DevGame.command(mc, String.format(Locale.ROOT, "fill %d %d %d %d %d %d minecraft:air",
		    x - 7, y, z - 7, x + 7, y + 4, z + 7));
	    DevGame.command(mc, String.format(Locale.ROOT, "tp @s %d.5 %d %d.5 -90 0", x, y, z));
	}));

	// A husk starts at 20, so 19.5 accepts any hit over half a point while 10.5 needs more than
	// 9.5.
	attack(mc, steps, "warden", MobAction.SONIC_BOOM, 8.0, 45, 10.5f, "151-warden-boom");
	attack(mc, steps, "evoker", MobAction.FANGS, 5.0, 35, 19.5f, "152-evoker-fangs");
	steps.addAll(imitate(mc, "guardian", null));
	steps.addAll(use(mc, "guardian", MobAction.BEAM, 5.0,
		50, () -> {
		    DevAutoTest.shot(mc, "153-guardian-beam");
		    return huskHealth(mc) < 16 ? null : "the guardian's beam did not hurt the husk";
		}, true));
	steps.addAll(imitate(mc, "elder_guardian", null));
	steps.addAll(use(mc, "elder_guardian", MobAction.BEAM, 5.0,
		50, () -> huskHealth(mc) < 14 ? null
			: "the elder guardian's beam did not hurt the husk", true));

	attack(mc, steps, "ravager", MobAction.ROAR, 2.5, 5, 19.5f, null);
	attack(mc, steps, "goat", MobAction.RAM, 3.0, 16, 19.5f, null);
	steps.addAll(imitate(mc, "camel", null));
	// A gap of 0 levels the look but summons nothing.
	steps.addAll(use(mc, "camel", MobAction.DASH, 0, 8, () -> {
	    double moved = mc.player.position().subtract(before).horizontalDistance();
	    DevAutoTest.log(String.format("camel dash: %.2f blocks", moved));
	    return moved >= 2.0 ? null : "the camel form did not dash";
	}, false));
	/* The armadillo rolls up, takes at most about half of a hit, then
	 * unrolls when walking. */
	steps.addAll(imitate(mc, "armadillo_or_skip", null));
	/* The pufferfish puffs up next to a pig, which it has to poison. */
	steps.addAll(imitate(mc, "pufferfish", null));
	// The victim must go back to HUSK before any later summon; the "pufferfish deflated" step
	// restores it, after the pig's check has run.
	steps.add(new DevAutoTest.Step("a pig for the pufferfish", 0, () -> victim = "minecraft:pig"));
	steps.addAll(use(mc, "pufferfish", MobAction.PUFF_UP, 0.35,
		15, () -> {
		    boolean posed = posed(mc);
		    boolean poisoned = victimHas(mc, true);
		    DevAutoTest.shot(mc, "155-pufferfish-puffed");
		    DevAutoTest.log("pufferfish: puffed " + posed + ", pig poisoned " + poisoned);
		    if (!posed)
			return "the pufferfish form did not puff up";
		    return poisoned ? null : "the puffed-up pufferfish did not poison the pig touching it";
		}, false));
	/* A second click deflates it. */
	steps.add(new DevAutoTest.Step("pufferfish deflates", 5, () -> DevAutoTest.press(mc.options.keyUse)));
	steps.add(new DevAutoTest.Step("pufferfish deflated", 2, () -> {
	    victim = HUSK;
	    if (posed(mc))
		DevAutoTest.fail("the pufferfish form did not deflate on a second click");
	}));
	/* The squid's ink has to blind the husk. */
	steps.addAll(imitate(mc, "squid", null));
	steps.addAll(use(mc, "squid", MobAction.INK, 3.0, 5,
		() -> victimHas(mc, false) ? null : "the squid's ink did not blind the husk", false));

	/* The trader drinks itself invisible: the effect is checked, then
	 * cleared to make the player visible again. */
	steps.addAll(imitate(mc, "wandering_trader", null));
	steps.addAll(use(mc, "wandering_trader", MobAction.INVISIBILITY, 0,
		5, () -> {
		    var server = AutoTestChecks.serverPlayer(mc);
		    return server != null && server.hasEffect(MobEffects.INVISIBILITY)
			    ? null : "the wandering trader form did not drink invisibility";
		}, false));
	// This clears every effect on the player, not only invisibility.
	steps.add(new DevAutoTest.Step("visible again", 2, () -> DevGame.command(mc, "effect clear @s")));

	/* The chicken lays an egg, found as an item on the ground. */
	steps.addAll(imitate(mc, "chicken", null));
	steps.addAll(use(mc, "chicken", MobAction.LAY_EGG, 0,
		5, () -> items(mc, "egg") >= 1 ? null
			: "the chicken form laid no egg", false));

	/* The sheep and the sniffer need grass under them, looking down. */
	steps.addAll(imitate(mc, "sheep", null));
	steps.add(new DevAutoTest.Step("grass under the sheep", 3, () -> {
	    DevGame.command(mc, "setblock ~ ~-1 ~ minecraft:grass_block");
	    mc.player.setXRot(90.0f);
	}));
	// A gap of -1 keeps the downward look set in the step before; eaten grass turns to dirt.
	steps.addAll(use(mc, "sheep", MobAction.GRAZE, -1, 4, () -> {
	    BlockPos below = mc.player.blockPosition().below();
	    return mc.level.getBlockState(below).is(Blocks.DIRT)
		    ? null : "the sheep form did not eat the grass under it";
	}, false));
	steps.addAll(imitate(mc, "sniffer", null));
	steps.add(new DevAutoTest.Step("grass under the sniffer", 3, () -> {
	    DevGame.command(mc, "setblock ~ ~-1 ~ minecraft:grass_block");
	    mc.player.setXRot(90.0f);
	}));
	/* The seed counts on the ground nearby or in the hand. */
	steps.addAll(use(mc, "sniffer", MobAction.DIG, -1, 50, () -> {
	    DevAutoTest.shot(mc, "156-sniffer-seed");
	    String held = BuiltInRegistries.ITEM.getKey(
		    mc.player.getMainHandItem().getItem()).getPath();
	    // The hand was emptied before the summon, so a seed picked up straight away shows up as
	    // the held item.
	    boolean dug = items(mc, "torchflower_seeds", "pitcher_pod") >= 1
		    || held.equals("torchflower_seeds") || held.equals("pitcher_pod");
	    DevAutoTest.log("sniffer: holds " + held);
	    return dug ? null : "the sniffer form dug up no seed";
	}, false));

	/* The parrot's mimicry only has to reach the server. */
	steps.addAll(imitate(mc, "parrot", null));
	// Only the server's use stamp is checked here.
	steps.addAll(use(mc, "parrot", MobAction.MIMIC, 0, 3, () -> null, false));

	/* The nautilus needs water: a small pool. */
	steps.add(new DevAutoTest.Step("pool for the nautilus", 10, () -> {
	    DevGame.command(mc, "fill ~-3 ~-3 ~-3 ~10 ~-1 ~3 minecraft:water");
	    DevGame.command(mc, "tp @s ~ ~-3 ~ -90 0");
	}));
	steps.addAll(imitate(mc, "nautilus", null));
	steps.addAll(use(mc, "nautilus", MobAction.SWIM_DASH, 0, 6, () -> {
	    double moved = mc.player.position().subtract(before).horizontalDistance();
	    DevAutoTest.log(String.format("nautilus dash: %.2f blocks", moved));
	    return moved >= 2.0 ? null : "the nautilus form did not dash under water";
	}, false));
	/* The pool is filled back in. */
	steps.add(new DevAutoTest.Step("pool filled", 5, () -> {
	    // The z range 228 to 212 blocks behind the start centres on the tour's spot 220 blocks
	    // away; x reaches 30 ahead to cover the dashes.
	    DevGame.command(mc, String.format(Locale.ROOT, "fill %d %d %d %d %d %d minecraft:dirt",
		    Mth.floor(start.x) - 8, Mth.floor(start.y) - 3, Mth.floor(start.z) - 228,
		    Mth.floor(start.x) + 30, Mth.floor(start.y) - 2, Mth.floor(start.z) - 212));
	    DevGame.command(mc, String.format(Locale.ROOT, "fill %d %d %d %d %d %d minecraft:grass_block",
		    Mth.floor(start.x) - 8, Mth.floor(start.y) - 1, Mth.floor(start.z) - 228,
		    Mth.floor(start.x) + 30, Mth.floor(start.y) - 1, Mth.floor(start.z) - 212));
	    // Lifts the player back out of the pool to the starting height.
	    DevGame.command(mc, String.format(Locale.ROOT, "tp @s ~ %.2f ~", start.y));
	}));

	steps.add(new DevAutoTest.Step("actions back to swarm", 40, () -> {
	    // Shift is released first so the toggle is not read as a sneaking press.
	    mc.options.keyShift.setDown(false);
	    DevAutoTest.press(KeyBindings.TOGGLE_FORM);
	}));
	steps.add(new DevAutoTest.Step("actions done", 2, () -> {
	    // Everything but players within 60 blocks goes, along with the husks and mobs parked
	    // below.
	    DevGame.command(mc, "kill @e[type=!minecraft:player,distance=..60]");
	    DevGame.command(mc, "difficulty peaceful");
	    DevGame.gameRule(mc, "doMobSpawning", true);
	    DevGame.command(mc, String.format(Locale.ROOT, "tp @s %.2f %.2f %.2f -90 0",
		    start.x, start.y, start.z));
	}));
	steps.add(new DevAutoTest.Step("back from the actions", 30, () -> {
	}));
	return steps;
    }

    /**
     * Imitates a shooting mob, uses its power and counts the projectiles that
     * appeared since the use.
     */
    private static void shoot(Minecraft mc, List<DevAutoTest.Step> steps, String type,
	    @Nullable String item, MobAction action, int wait, int count, String... ids) {
	steps.addAll(imitate(mc, type, item));
	steps.addAll(use(mc, type, action, -1, wait, () -> {
	    int shot = newShots(mc, ids);
	    DevAutoTest.log(type + ": " + shot + " new " + String.join("/", ids));
	    return shot >= count ? null : "the " + type + " form shot no " + ids[0];
	}, false));
    }

    /**
     * Imitates a mob, uses its attack on a husk and checks the husk's health
     * dropped below the given value. A non-null shot names a screenshot to
     * take.
     */
    private static void attack(Minecraft mc, List<DevAutoTest.Step> steps, String type,
	    MobAction action, double distance, int wait, float below, @Nullable String shot) {
	steps.addAll(imitate(mc, type, null));
	steps.addAll(use(mc, type, action, distance, wait, () -> {
	    float left = huskHealth(mc);
	    DevAutoTest.log(String.format("%s: husk health %.1f", type, left));
	    if (shot != null)
		DevAutoTest.shot(mc, shot);
	    return left < below ? null : "the " + type + "'s " + action.id() + " did not hurt the husk";
	}, false));
    }

    /** The player's position when the power was used. */
    private static Vec3 before;

    /** Where the tour started. */
    private static Vec3 start;

    /**
     * The steps that imitate one mob: summon it ahead, take its shape with the
     * use key, move the mob away and check the form.
     */
    private static List<DevAutoTest.Step> imitate(Minecraft mc, String type, @Nullable String item) {
	// This name runs the whole armadillo sequence, its own use and checks included, in place of a
	// plain imitation.
	if (type.equals("armadillo_or_skip"))
	    return armadillo(mc);
	String id = "minecraft:" + type;
	return List.of(
		new DevAutoTest.Step("summon " + type, 6, () -> {
		    /* Other mobs nearby are moved out of the way. */
		    DevGame.command(mc, "tp @e[type=!minecraft:player,distance=..40] ~ -300 ~");
		    DevGame.command(mc, "item replace entity @s weapon.mainhand with minecraft:air");
		    // Yaw -90 faces +x, the same axis the summon offsets by, so the mob lands straight
		    // ahead.
		    mc.player.setYRot(-90);
		    mc.player.setXRot(0);
		    // Half the current body width plus 2 keeps the summon clear of a wide form, e.g. a 0.6
		    // wide body puts the mob 2.3 blocks ahead.
		    double ahead = mc.player.getBbWidth() / 2.0 + 2.0;
		    DevGame.command(mc, String.format(Locale.ROOT,
			    "summon %s ~%.2f ~ ~ {NoAI:1b,Silent:1b,Rotation:[-90f,0f]}", id, ahead));
		    if (item != null)
			DevGame.command(mc, "item replace entity @e[type=" + id
				+ ",limit=1,sort=nearest] weapon.mainhand with minecraft:" + item);
		}),
		new DevAutoTest.Step("look at the " + type + " to take", 2, () -> {
		    Entity target = nearest(mc, id);
		    if (target == null) {
			DevAutoTest.fail("no " + type + " to imitate");
			return;
		    }
		    lookAt(mc, target.getBoundingBox().getCenter());
		    /* Sneaks while already in a mob form. */
		    PowerState state = PowerHitbox.stateOf(mc.player);
		    mc.options.keyShift.setDown(state != null && state.mob() != null);
		}),
		new DevAutoTest.Step("take the " + type, 2, () -> DevAutoTest.press(mc.options.keyUse)),
		new DevAutoTest.Step(type + " taken", 70, () -> {
		    mc.options.keyShift.setDown(false);
		    // Y -300 is far below the world, out of reach of the nearest and area searches that
		    // follow.
		    DevGame.command(mc, "tp @e[type=" + id + "] ~ -300 ~");
		}),
		new DevAutoTest.Step(type + " form for its power", 2, () -> {
		    PlayerForm form = Forms.get(mc.player.getId());
		    PowerState state = PowerHitbox.stateOf(mc.player);
		    String now = state != null && state.mob() != null
			    ? MobAction.mobId(state.mob()) : "nothing";
		    // "nothing" means no mob form on either side, which always fails the type match.
		    if (form == null || !form.isMobSolid() || !now.equals(type))
			DevAutoTest.fail("the player did not become a " + type + " (" + now + ")");
		    // The 15 degree upward look is kept only by uses with a negative gap, which is how the
		    // shooting forms fire.
		    mc.player.setYRot(-90);
		    mc.player.setXRot(-15);
		}));
    }

    /**
     * The steps that use a form's power and check the result: a non-negative
     * {@code victimGap} levels the look, a positive one summons the victim that
     * far ahead; the shooting forms may aim at the victim; then the server has
     * to have taken the action after the click before the check runs.
     */
    private static List<DevAutoTest.Step> use(Minecraft mc, String type, MobAction action, double victimGap,
	    int wait, Supplier<String> check, boolean aimAtVictim) {
	List<DevAutoTest.Step> steps = new ArrayList<>();
	steps.add(new DevAutoTest.Step("ready the " + type + "'s power", 6, () -> {
	    if (victimGap >= 0) {
		mc.player.setYRot(-90);
		mc.player.setXRot(0);
	    }
	    if (victimGap > 0) {
		// Measured from the body's edge, e.g. a 0.6 wide body and a gap of 5.0 summon the victim
		// 5.3 blocks ahead.
		double ahead = mc.player.getBbWidth() / 2.0 + victimGap;
		DevGame.command(mc, String.format(Locale.ROOT,
			"summon %s ~%.2f ~ ~ {NoAI:1b,Silent:1b,PersistenceRequired:1b}", victim, ahead));
	    }
	}));
	steps.add(new DevAutoTest.Step(type + ": " + action.id(), wait,
		() -> {
		    if (aimAtVictim) {
			Entity target = nearest(mc, victim);
			if (target != null)
			    lookAt(mc, target.getBoundingBox().getCenter());
		    }
		    before = mc.player.position();
		    /* Counts the projectiles already out, so only new ones count. */
		    for (String sid : SHOTS)
			BASELINE.put(sid, owned(mc, sid));
		    var server = AutoTestChecks.serverPlayer(mc);
		    // The server's game time, or 0 without a server.
		    clickTime = server != null ? server.level().getGameTime() : 0;
		    PlayerForm dbg = Forms.get(mc.player.getId());
		    DevAutoTest.log(String.format("%s: power %s (server %s), solid %s, busy %s, hand %s",
			    type, MobActions.allowed(mc.player),
			    server != null ? onServer(mc, null, MobActions::allowed) : null,
			    dbg != null && dbg.isMobSolid(), dbg != null && dbg.mobBusy(), mc.player.getMainHandItem()));
		    DevAutoTest.press(mc.options.keyUse);
		}));
	steps.add(new DevAutoTest.Step(type + " " + action.id() + " checked", 2, () -> {
		    var server = AutoTestChecks.serverPlayer(mc);
		    Long used = server != null ? MobActions.usedAt(server, action) : null;
		    DevAutoTest.log(type + ": " + action.id() + " used at " + used
			    + " (clicked at " + clickTime + ")");
		    // A use stamped before the click's game time is left over from an earlier step, so
		    // only a stamp at or after clickTime proves this click reached the server; without a
		    // server clickTime is 0 and used is null, which fails.
		    if (used == null || used < clickTime) {
			DevAutoTest.fail("the server did not take the " + type + "'s " + action.id());
			return;
		    }
		    String problem = check.get();
		    if (problem != null)
			DevAutoTest.fail(problem);
		}));
	return steps;
    }

    private static long clickTime;

    /** The player's server health before the armadillo's hit. */
    private static float health;

    /**
     * Roll up, take a hit of 6 and check at most about half of it got
     * through, then walk to unroll.
     */
    private static List<DevAutoTest.Step> armadillo(Minecraft mc) {
	List<DevAutoTest.Step> steps = new ArrayList<>();
	steps.addAll(imitate(mc, "armadillo", null));
	steps.addAll(use(mc, "armadillo", MobAction.ROLL_UP, -1, 10, () -> {
	    DevAutoTest.shot(mc, "154-armadillo-rolled");
	    return posed(mc) ? null : "the armadillo form did not roll up";
	}, false));
	steps.add(new DevAutoTest.Step("armadillo hit", 25, () -> {
	    DevGame.command(mc, "gamemode survival");
	    // Creative players take no damage from this command, so the hit needs survival; the
	    // instant health fills the bar first so the loss is measured from a known level.
	    DevGame.command(mc, "effect give @s minecraft:instant_health 1 5");
	}));
	steps.add(new DevAutoTest.Step("armadillo hit rolled up", 5, () -> {
	    health = AutoTestChecks.serverHealth(mc);
	    DevGame.command(mc, "damage @s 6 minecraft:generic");
	}));
	steps.add(new DevAutoTest.Step("armadillo unrolls", 5, () -> {
	    float lost = health - AutoTestChecks.serverHealth(mc);
	    DevAutoTest.log(String.format("armadillo rolled up: lost %.1f of a hit of 6", lost));
	    // Half of the hit of 6 is 3, with 0.01 left for float rounding.
	    if (lost > 3.01f)
		DevAutoTest.fail("the rolled-up armadillo form took the whole hit");
	    DevGame.command(mc, "gamemode creative");
	    // Held for the 5 ticks of this step, then released by the next one.
	    mc.options.keyUp.setDown(true);
	}));
	steps.add(new DevAutoTest.Step("armadillo unrolled", 2, () -> {
	    mc.options.keyUp.setDown(false);
	    if (posed(mc))
		DevAutoTest.fail("the armadillo form did not unroll when walking");
	}));
	return steps;
    }

    private static boolean posed(Minecraft mc) {
	PowerState state = PowerHitbox.stateOf(mc.player);
	var server = AutoTestChecks.serverPlayer(mc);
	PowerState onServer = server != null ? PowerHitbox.stateOf(server) : null;
	// The pose has to show both on the client and on the server player.
	return state != null && state.mobPose() && onServer != null && onServer.mobPose();
    }

    private static void lookAt(Minecraft mc, Vec3 at) {
	Vec3 to = at.subtract(mc.player.getEyePosition());
	// Yaw is atan2(-dx, dz) in degrees, e.g. a target due +x gives -90; the pitch is negative for
	// targets above the eyes.
	mc.player.setYRot((float) Math.toDegrees(Mth.atan2(-to.x, to.z)));
	mc.player.setXRot((float) Math.toDegrees(-Mth.atan2(to.y, to.horizontalDistance())));
    }

    private static String path(Entity entity) {
	return BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).getPath();
    }

    /** The entity type the powers that need a target are used on. */
    private static String victim = HUSK;

    @Nullable
    private static Entity nearest(Minecraft mc, String id) {
	Entity best = null;
	// Compares the full namespaced id among the entities the client renders, keeping the one with
	// the smallest squared distance.
	for (Entity entity : mc.level.entitiesForRendering())
	    if (BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString()
		    .equals(id) && (best == null || entity.distanceToSqr(mc.player) < best.distanceToSqr(mc.player)))
		best = entity;
	return best;
    }

    /* Reads a value on the integrated server's thread, or gives the fallback
     * without a server. */
    private static <T> T onServer(Minecraft mc, T fallback, Function<ServerPlayer, T> read) {
	IntegratedServer integrated = mc.getSingleplayerServer();
	var server = AutoTestChecks.serverPlayer(mc);
	// The read runs on the integrated server's thread, and join blocks the client thread until
	// that task has run, so entity lists are never read from the client thread.
	return integrated != null && server != null ? integrated.submit(() -> read.apply(server)).join() : fallback;
    }

    private static int owned(Minecraft mc, String... ids) {
	Set<String> want = Set.of(ids);
	// Only this player's projectiles within 96 blocks of its box count.
	return onServer(mc, -1, p -> p.level().getEntities(p, p.getBoundingBox().inflate(96), e
		-> e instanceof Projectile shot
		&& shot.getOwner() == p && want.contains(path(e))).size());
    }

    private static int newShots(Minecraft mc, String... ids) {
	int shot = 0;
	for (String id : ids)
	    shot += owned(mc, id) - BASELINE.getOrDefault(id, 0);
	return shot;
    }

    /** Dropped items of the given ids near the player. */
    private static int items(Minecraft mc, String... ids) {
	Set<String> want = Set.of(ids);
	// Only items within 6 blocks of the player's box count.
	return onServer(mc, -1, p -> p.level().getEntitiesOfClass(ItemEntity.class,
		p.getBoundingBox().inflate(6), e -> want.contains(BuiltInRegistries.ITEM
			.getKey(e.getItem().getItem()).getPath())).size());
    }

    /** The nearest living husk's health, 0 without one, -1 without a server. */
    private static float huskHealth(Minecraft mc) {
	// The nearest living husk within 30 blocks decides; its health is 0 without one and -1 without
	// a server.
	return onServer(mc, -1f, p -> {
	    float found = 0;
	    double best = Double.MAX_VALUE;
	    for (var husk : p.level().getEntitiesOfClass(LivingEntity.class,
		    p.getBoundingBox().inflate(30), e -> path(e).equals("husk") && e.isAlive())) {
		double d = husk.distanceToSqr(p);
		if (d < best) {
		    best = d;
		    found = husk.getHealth();
		}
	    }
	    return found;
	});
    }

    /** Whether a nearby mob of the victim's type has poison, or else blindness. */
    private static boolean victimHas(Minecraft mc, boolean poison) {
	// Strips the namespace, e.g. "minecraft:pig" gives "pig"; an id without a colon is kept whole
	// since indexOf gives -1.
	String type = victim.substring(victim.indexOf(':') + 1);
	return onServer(mc, false, p -> {
	    for (var mob : p.level().getEntitiesOfClass(LivingEntity.class,
		    p.getBoundingBox().inflate(8), e -> path(e).equals(type)))
		if (mob.hasEffect(poison ? MobEffects.POISON
			: MobEffects.BLINDNESS))
		    return true;
	    return false;
	});
    }
}
