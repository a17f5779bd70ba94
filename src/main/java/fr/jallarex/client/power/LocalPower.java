package fr.jallarex.client.power;

import fr.jallarex.ability.Abilities;
import fr.jallarex.ability.Ability;
import fr.jallarex.ability.AbilitySet;
import fr.jallarex.client.Hud;
import fr.jallarex.client.KeyBindings;
import fr.jallarex.client.ability.ClientAbilities;
import fr.jallarex.client.form.Forms;
import fr.jallarex.client.form.PlayerForm;
import fr.jallarex.client.mob.MobLook;
import fr.jallarex.client.swarm.MorphPhase;
import fr.jallarex.network.Disguise;
import fr.jallarex.network.MobForm;
import fr.jallarex.network.PowerState;
import fr.jallarex.network.PowerStatePayload;
import fr.jallarex.network.JallaRexNetwork;
import fr.jallarex.network.Transfer;
import fr.jallarex.power.MobAction;
import fr.jallarex.power.MobActions;
import fr.jallarex.power.MobTraits;
import fr.jallarex.power.PowerHitbox;
import fr.jallarex.power.SwarmBoat;
import fr.jallarex.power.SwarmSmother;
import fr.jallarex.power.SwarmSqueeze;
import fr.jallarex.power.WallClimb;
import fr.jallarex.power.WaterWalk;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The local player's powers, driven from the client's keys, and the power state sent to the server.
 */
public final class LocalPower {
	/** Aiming and traveling of the transfer power. */
	private static final TransferAim TRANSFER = new TransferAim();
	/** The block disguise; a held water bucket makes it a water source. */
	private static final BlockDisguise DISGUISE = new BlockDisguise();
	/** Clinging to walls. */
	private static final WallCrawler CLIMB = new WallCrawler();
	/** Notices when the swarm can squeeze through a passage. */
	private static final SqueezeTrigger SQUEEZE = new SqueezeTrigger();
	/** Carrying blocks and water. */
	private static final BlockCarrier CARRY = new BlockCarrier();
	/** Input for the imitated mob's actions. */
	private static final MobActionInput MOB_ACTION = new MobActionInput();

	/**
	 * cube is worked out again near the end of every tick. letGo can also set it, and it then
	 * stays set while there is no room to unfold.
	 */
	private static boolean swarmForm, cube;
	/** The imitated mob, if any. */
	@Nullable private static MobForm mob;
	/** The id of the entity the mob form was copied from, or -1. */
	private static int mobSourceId = -1;
	/**
	 * An imitation asked for through requestForm. It waits here until the player can honour it:
	 * not crouching, not clinging, in swarm form.
	 */
	@Nullable private static EntityType<?> pendingForm;
	/**
	 * This counts down once per tick in tickPendingForm, starting from PENDING_FORM_TICKS. The
	 * request is dropped on the tick it would go below zero.
	 */
	private static int pendingFormTicks;
	/** How long an imitation may wait before it is given up on: five seconds. */
	private static final int PENDING_FORM_TICKS = 100;
	/**
	 * This goes up on every describe call, including ones later refused, so each MobForm gets a
	 * new number.
	 */
	private static int serial;
	/**
	 * Only a state that differs from this one is sent. It changes only once a send actually went
	 * out.
	 */
	private static PowerState lastSent = PowerState.HUMAN;
	/**
	 * This is the crouch key from the previous tick, so only a fresh press turns the power off
	 * while seated.
	 */
	private static boolean shiftWasDown;

	// Smothering: following an entity picked by holding the attack key on it.
	private static int smother = -1; // the entity id being ridden, -1 = free
	/**
	 * This counts from 0 when a ride starts. A jolt during ticks 1 to 10 does not end the ride.
	 */
	private static int smotherTicks; // riding time, for the first-jolt grace below
	private static int holdTarget = -1; // what the attack is held on: -1 nothing, -2 already fired
	private static int holdTicks;
	/** The last seen hurtTime, to notice the jolt that means the ride was fought. */
	private static int lastHurtTime;
	/** Jump/crouch from the previous tick, for edge detection on the ascension keys. */
	private static boolean jumpWasDown, sneakWasDown;
	/** Attack/use from the previous tick, for edge detection on the ascension keys. */
	private static boolean attackWasDown, useWasDown;

	private LocalPower() {}

	/**
	 * The order matters: key presses, squeeze, the seated crouch, the death or spectator reset,
	 * lost abilities, then the per-power ticks, the motion clamps, smothering, and last the cube,
	 * boat and the state sent. Later steps read what earlier ones changed this tick.
	 */
	public static void tick(Minecraft mc) {
		LocalPlayer player = mc.player;
		if (player == null) return;

		// Each click ends only the first power that applies, in this order. A plain toggle happens
		// only when nothing else is on.
		while (KeyBindings.TOGGLE_FORM.consumeClick()) {
			if (player.isSpectator()) continue;
			if (smother >= 0) {
				letGo(player);
			} else if (CLIMB.active()) {
				stopClimbing(player);
			} else if (mob != null) {
				leaveMob(player);
			} else if (DISGUISE.active() != null) {
				DISGUISE.stop(player);
				Hud.actionBar(player, Component.translatable("jallarex.msg.disguise_off"));
			} else if (swarmForm && cube && !PowerHitbox.hasRoomToUnfold(player)) {
				Hud.actionBar(player, Component.translatable("jallarex.msg.no_room"));
			} else if (!busy(player) && (swarmForm || ClientAbilities.check(player, Ability.SWARM))) {
				swarmForm = !swarmForm;
				Hud.actionBar(player, Component.translatable(swarmForm ? "jallarex.msg.on" : "jallarex.msg.off"));
			}
		}
		while (KeyBindings.DISGUISE.consumeClick()) {
			if (mob != null) {
				// the disguise key does nothing while imitating a mob
			} else if (DISGUISE.active() != null) {
				DISGUISE.stop(player);
				Hud.actionBar(player, Component.translatable("jallarex.msg.disguise_off"));
			} else if (swarmForm && !busy(player) && !CLIMB.active() && !CARRY.busy()
				&& ClientAbilities.check(player, BlockDisguise.holdsWaterBucket(player) ? Ability.WATER_SOURCE : Ability.BLOCK)) {
				Hud.actionBar(player, DISGUISE.tryStart(player));
			}
		}
		while (KeyBindings.TRANSFER.consumeClick()) {
			if (player.isSpectator()) continue;
			// The ability is checked only when starting a transfer in swarm form. A press while
			// aiming, travelling or out of swarm form always reaches the aim.
			if (TRANSFER.aiming() || TRANSFER.traveling() || !swarmForm || ClientAbilities.check(player, Ability.TRANSFER)) {
				TRANSFER.press(player, readyToTransfer(player));
			}
		}
		while (KeyBindings.CARRY.consumeClick()) {
			if (player.isSpectator()) continue;
			// Either carry ability is enough. The block ability is checked only when carrying
			// water is not allowed and nothing is being carried.
			if (CARRY.busy() || Abilities.allows(player, Ability.CARRY_WATER) || ClientAbilities.check(player, Ability.CARRY_BLOCK)) {
				CARRY.press(player, readyToCarry(player));
			}
		}
		while (KeyBindings.CLIMB.consumeClick()) {
			if (player.isSpectator()) continue;
			if (CLIMB.active()) {
				stopClimbing(player);
			} else if (!swarmForm || ClientAbilities.check(player, Ability.CLIMB)) {
				if (!readyToClimb(player)) {
					Hud.actionBar(player, Component.translatable("jallarex.msg.climb_needs_swarm"));
				} else if (!JallaRexNetwork.serverHasMod()) {
					Hud.actionBar(player, Component.translatable("jallarex.msg.climb_no_server"));
				} else {
					CLIMB.start(player);
					Hud.actionBar(player, Component.translatable("jallarex.msg.climb_on"));
				}
			}
		}

		// A squeeze found here is handed to the transfer.
		SwarmSqueeze.Squeeze squeezing = SQUEEZE.tick(mc, player, !TRANSFER.traveling() && !TRANSFER.aiming() && readyToTransfer(player)
			&& !WaterWalk.isSeated(player) && !CLIMB.active() && JallaRexNetwork.serverHasMod() && Abilities.allows(player, Ability.SQUEEZE));
		if (squeezing != null) TRANSFER.squeeze(squeezing);

		// A fresh crouch press while seated on water or riding the boat shuts the power off.
		boolean sneak = mc.options.keyShift.isDown();
		if (sneak && !shiftWasDown && swarmForm && (WaterWalk.isSeated(player) || SwarmBoat.rides(player)) && !busy(player)) {
			swarmForm = false;
			Hud.actionBar(player, Component.translatable("jallarex.msg.off"));
		}
		shiftWasDown = sneak;

		// A spectator or dead player loses every power at once. The carrier is not reset here; it
		// ends through CARRY.tick with swarm form off.
		if (player.isSpectator() || !player.isAlive()) {
			swarmForm = false;
			mob = null;
			mobSourceId = -1;
			TRANSFER.cancel();
			DISGUISE.stop(player);
			CLIMB.stop(player);
			if (smother >= 0) letGo(player);
		}

		// Powers whose ability is no longer usable end now.
		dropLostAbilities(player);
		// This runs after dropLostAbilities, so losing swarm form also drops a pending imitation
		// this tick.
		tickPendingForm(player);
		CARRY.tick(player, readyToCarry(player), swarmForm);
		// Climbing never outlives swarm form, including the seated crouch shutdown above.
		if (!swarmForm) CLIMB.stop(player);
		// A transfer already travelling keeps ticking even when the form is no longer ready.
		TRANSFER.tick(player, TRANSFER.traveling() || readyToTransfer(player));

		// Blown apart: no horizontal or upward motion, only falling is kept.
		if (blownApart()) player.setDeltaMovement(0, Math.min(0, player.getDeltaMovement().y), 0);

		// Movement, or a fresh jump, crouch, attack or use press, interrupts a held ascension.
		interruptAscension(mc, player);
		// While ascending, only falling is kept.
		if (ascending()) player.setDeltaMovement(0, Math.min(0, player.getDeltaMovement().y), 0);

		DISGUISE.lock(player);
		CLIMB.tick(player, mc.options);
		// This sets its own motion after the clamps above, so while riding its motion is the one
		// kept.
		tickSmother(mc, player);

		// Cube: crouching with the ability, wearing a disguise, or staying one while there is no
		// room to unfold.
		cube = swarmForm && mob == null && !TRANSFER.traveling() && !CLIMB.active() && smother < 0
			&& ((player.isShiftKeyDown() && Abilities.allows(player, Ability.CUBE))
				|| DISGUISE.active() != null || (cube && !PowerHitbox.hasRoomToUnfold(player)));

		// The boat is only wanted in plain swarm form.
		boolean boat = BoatRide.wanted(player,
			swarmForm && !cube && mob == null && DISGUISE.active() == null && TRANSFER.active() == null && !CLIMB.active() && smother < 0);

		// The mob action gets no mob outside swarm form.
		MOB_ACTION.tick(mc, player, swarmForm ? mob : null);

		PowerState state = new PowerState(swarmForm, TRANSFER.active(), cube, DISGUISE.active(), mob, boat, CLIMB.active(),
			CARRY.active(), smother, mob != null && MOB_ACTION.pose());
		// The wanted state is updated locally every tick. Only changes go to the server.
		Forms.setWanted(player.getId(), state);
		if (!state.equals(lastSent)) send(mc, state);
	}

	/**
	 * Imitates the aimed mob.
	 *
	 * @return whether the click was taken
	 */
	public static boolean tryImitate(Minecraft mc, net.minecraft.world.entity.Entity target) {
		LocalPlayer player = mc.player;
		if (player == null || !swarmForm || CLIMB.active() || player.isSpectator() || !MobLook.canImitate(target)) return false;
		// While smothering, the click is taken but does nothing.
		if (smother >= 0) return true;
		if (!Abilities.allows(player, Ability.MOB)) return false;
		// Clicking the entity the form came from is taken without making a new form.
		if (target.getId() == mobSourceId) return true; // the mob you already are: nothing to make twice
		// A direct imitation replaces a pending request.
		pendingForm = null;
		imitate(player, (LivingEntity) target, target.getId());
		return true;
	}

	/**
	 * Asks for a mob form, or with `null` for plain swarm form (leaving the mob, as the key does).
	 *
	 * <p>A mob request is remembered, not obeyed at once: it waits in tickPendingForm until it
	 * can be imitated.
	 */
	public static void requestForm(LocalPlayer player, @Nullable net.minecraft.world.entity.EntityType<?> type) {
		// Every request clears the pending one first, even when it then returns early.
		pendingForm = null;
		if (player.isSpectator()) return;
		// Any form request ends smothering first.
		if (smother >= 0) letGo(player);
		if (type == null) {
			if (mob != null) leaveMob(player);
			else if (!swarmForm && ClientAbilities.check(player, Ability.SWARM) && !busy(player)) {
				swarmForm = true;
				Hud.actionBar(player, Component.translatable("jallarex.msg.on"));
			}
			return;
		}
		if (mob != null && mob.type() == type) return; // already wearing it
		if (!ClientAbilities.check(player, Ability.MOB)) return;
		if (!ClientAbilities.mayImitate(player, type)) {
			Hud.actionBar(player, Component.translatable("jallarex.msg.mob_unknown", type.getDescription()));
			return;
		}
		// Swarm form is turned on without the busy check or a message. The imitation then waits
		// for the morph in tickPendingForm.
		if (!swarmForm) {
			if (!ClientAbilities.check(player, Ability.SWARM)) return;
			swarmForm = true;
		}
		if (CLIMB.active()) stopClimbing(player);
		if (DISGUISE.active() != null) DISGUISE.stop(player);
		pendingForm = type;
		pendingFormTicks = PENDING_FORM_TICKS;
	}

	/** Imitates the pending form once possible; gives up when time runs out or swarm form ends. */
	private static void tickPendingForm(LocalPlayer player) {
		if (pendingForm == null) return;
		if (--pendingFormTicks < 0 || !swarmForm) {
			pendingForm = null;
			return;
		}
		// Climbing or crouching only delays the imitation. The countdown still runs.
		if (CLIMB.active() || player.isShiftKeyDown()) return;
		var body = MobLook.sample(pendingForm, player.level());
		if (body == null) {
			pendingForm = null; // no sample for this type
			return;
		}
		// A refusal counts as handled and drops the request. Only false, meaning busy or not yet
		// in the swarm phase, keeps it waiting.
		if (imitate(player, body, -1)) pendingForm = null;
	}

	/** The form still being waited for, if any. */
	@Nullable public static EntityType<?> pendingForm() {
		return pendingForm;
	}

	/**
	 * Tries to take on `target`'s shape; the player has to be in swarm form already. Says why
	 * otherwise.
	 *
	 * @return whether the attempt was handled, by taking the form or by a refusal message
	 */
	private static boolean imitate(LocalPlayer player, LivingEntity target, int sourceId) {
		PlayerForm form = Forms.get(player.getId());
		// Returning false here lets a pending request retry later. The form must have reached the
		// SWARM phase.
		if (busy(player) || form == null || form.phase() != MorphPhase.SWARM || TRANSFER.traveling() || DISGUISE.active() != null
			|| CARRY.busy()) return false;
		// A cube is refused with a message asking to stand up, so the click is still taken.
		if (cube) {
			Hud.actionBar(player, Component.translatable("jallarex.msg.mob_stand_up"));
			return true;
		}
		if (!ClientAbilities.mayImitate(player, target.getType())) {
			Hud.actionBar(player, Component.translatable("jallarex.msg.mob_unknown", target.getType().getDescription()));
			return true;
		}

		MobForm body = MobLook.describe(target, ++serial);
		if (body == null) {
			Hud.actionBar(player, Component.translatable("jallarex.msg.mob_unusable"));
			return true;
		}
		if (!PowerHitbox.fits(player, body.hitbox())) {
			Hud.actionBar(player, Component.translatable("jallarex.msg.mob_no_room"));
			return true;
		}
		MobLook look = MobLook.create(body, player.level());
		if (look == null) {
			Hud.actionBar(player, Component.translatable("jallarex.msg.mob_unusable"));
			return true;
		}
		look.follow(player);
		// A failed capture is not refused while textures are still loading.
		if (!look.capture(1.0f) && !look.texturesLoading()) {
			// A capture over 20000 parts is refused as too detailed.
			Hud.actionBar(player, Component.translatable(look.frame.count > 20000
				? "jallarex.msg.mob_too_detailed" : "jallarex.msg.mob_unusable"));
			return true;
		}
		// The mob and its source are set only after every check has passed.
		mob = body;
		// sourceId is -1 for a form sampled from a type, not copied from an entity.
		mobSourceId = sourceId;
		Hud.actionBar(player, Component.translatable("jallarex.msg.mob_on", target.getType().getDescription())
			.append(powersHint(player, body)));
		return true;
	}

	/** Names what the form can do; empty when the server lacks the mod. */
	private static Component powersHint(LocalPlayer player, MobForm body) {
		if (!JallaRexNetwork.serverHasMod()) return Component.empty();
		MobTraits traits = MobTraits.of(body.type(), player.level());
		MobAction special = MobAction.of(body, player.level());
		// Only one hint is shown, in this order: a special action other than teleport, teleport,
		// flight (only when the player cannot already fly), then climbing.
		if (special != null && special != MobAction.TELEPORT && Abilities.allows(player, Ability.MOB_SPECIAL)) {
			return Component.translatable("jallarex.msg.mob_hint_action", Component.translatable("jallarex.mob_action." + special.id()));
		}
		String key = traits.teleports() && Abilities.allows(player, Ability.MOB_SPECIAL) ? "jallarex.msg.mob_hint_teleport"
			: traits.flies() && Abilities.allows(player, Ability.MOB_FLIGHT) && !player.getAbilities().mayfly ? "jallarex.msg.mob_hint_fly"
			: traits.climbs() && Abilities.allows(player, Ability.MOB_CLIMB) ? "jallarex.msg.mob_hint_climb" : null;
		return key != null ? Component.translatable(key) : Component.empty();
	}

	/** Uses the imitated mob's action with an empty main hand. */
	public static boolean tryMobPower(Minecraft mc) {
		LocalPlayer player = mc.player;
		// The action needs an empty main hand. Otherwise the click is left for normal use.
		if (player == null || mob == null || !player.getMainHandItem().isEmpty() || !JallaRexNetwork.serverHasMod()) return false;
		if (MobActions.allowed(player) == null) return false;
		PlayerForm form = Forms.get(player.getId());
		// When busy, or when the mob is not solid yet, the click is taken without acting.
		if (busy(player) || form == null || !form.isMobSolid()) return true;
		return MOB_ACTION.tryUse(player);
	}

	/** Ends the mob form when its action reports the explosion. */
	public static void onExplosion(Minecraft mc, Vec3 center) {
		if (mc.player != null && mob != null && MOB_ACTION.exploded(mc.player, center)) {
			mob = null;
			mobSourceId = -1;
		}
	}

	/** Whether the mob action is ramming. */
	public static boolean ramming() {
		return MOB_ACTION.ramming();
	}

	/** Crouching in water turns swarm form on, when the boat ability allows it. */
	public static boolean tryBoatFromWater(Minecraft mc) {
		LocalPlayer player = mc.player;
		if (player == null || swarmForm || player.isSpectator() || !player.isShiftKeyDown() || !player.isInWater()) return false;
		if (!Abilities.allows(player, Ability.BOAT)) return false;
		// When busy, the crouch is taken without turning swarm form on.
		if (busy(player)) return true;
		swarmForm = true;
		Hud.actionBar(player, Component.translatable("jallarex.msg.on"));
		return true;
	}

	/**
	 * While smothering, moves the player toward the target, letting go when it is lost or the
	 * player is hurt; otherwise starts smothering once the attack key is held on a target for
	 * ten ticks.
	 */
	private static void tickSmother(Minecraft mc, LocalPlayer player) {
		// A jolt is hurtTime rising since last tick. lastHurtTime is updated even when not riding,
		// so an old value is never read as a fresh jolt.
		boolean jolt = player.hurtTime > lastHurtTime;
		lastHurtTime = player.hurtTime;

		if (smother >= 0) {
			// Getting hurt in the first ten ticks does not let go.
			boolean inGrace = ++smotherTicks <= 10;
			net.minecraft.world.entity.Entity riding = player.level().getEntity(smother);
			net.minecraft.world.entity.LivingEntity host = SwarmSmother.canSmother(riding) ? (net.minecraft.world.entity.LivingEntity) riding : null;
			// The ride holds only while the host is valid, swarm form is on, SwarmSmother.holds
			// agrees, and the ability is allowed. Otherwise letGo runs.
			if (host != null && swarmForm && (inGrace || !jolt) && SwarmSmother.holds(player, host) && Abilities.allows(player, Ability.SMOTHER)) {
				// Follow the target at most 0.6 blocks per tick.
				Vec3 toward = host.position().subtract(player.position());
				double d = toward.length();
				double cap = 0.6;
				// For example, a host 3 blocks away gives a 0.6 step along the same direction, and
				// one 0.4 away is reached in one step.
				if (d > cap) toward = toward.scale(cap / d);
				// Gravity stays off while riding. letGo turns it back on.
				player.setNoGravity(true);
				player.resetFallDistance();
				player.setDeltaMovement(toward);
				return;
			}
			letGo(player);
			return;
		}

		// Not smothering: watch how long the attack key is held on a target.
		if (!mc.options.keyAttack.isDown()) {
			holdTarget = -1;
			holdTicks = 0;
			return;
		}
		// -1 means no press is being tracked. A press that starts off a rideable entity is not
		// tracked, even if the cursor later moves onto one.
		if (holdTarget == -1) { // a press begins only on something that can be ridden
			Entity under = mc.hitResult instanceof EntityHitResult hit ? hit.getEntity() : null;
			if (!SwarmSmother.canSmother(under)) return;
			holdTarget = under.getId();
			holdTicks = 0;
		}
		if (holdTarget < 0) return; // already fired this press, or gave up on it
		Entity held = player.level().getEntity(holdTarget);
		// 36 is 6 squared, so the target must stay within 6 blocks. Losing it gives up on this
		// press.
		if (!SwarmSmother.canSmother(held) || held.position().distanceToSqr(player.position()) > 36) {
			holdTarget = -2;
			return;
		}
		// The key must be held for 10 ticks, counted from 0 at the first press.
		if (++holdTicks < 10) return; // under half a second: keep waiting

		// The press is spent even if the checks below refuse the ride.
		holdTarget = -2; // this press is decided: fire once, and ignore the rest of the hold
		if (!(readyToTransfer(player) && JallaRexNetwork.serverHasMod() && ClientAbilities.check(player, Ability.SMOTHER))) return;
		smother = held.getId();
		smotherTicks = 0;
		Hud.actionBar(player, Component.translatable("jallarex.msg.smother_on", held.getType().getDescription()));
	}

	/** Stops smothering; without room to unfold, the swarm stays a cube. */
	private static void letGo(LocalPlayer player) {
		smother = -1;
		player.setNoGravity(false);
		// With no room to unfold the swarm stays a cube, and the cube rule keeps it one until
		// there is room.
		if (!PowerHitbox.hasRoomToUnfold(player)) cube = true;
		Hud.actionBar(player, Component.translatable("jallarex.msg.smother_off"));
	}

	/** Lets go when attacking while smothering. */
	public static boolean letGoOnAttack(Minecraft mc) {
		if (mc.player == null || smother < 0) return false;
		letGo(mc.player);
		return true;
	}

	/** The id of the entity being smothered, or -1 when the swarm is free. */
	public static int smothering() { return smother; }

	/** Cancels a transfer aim in progress. */
	public static boolean cancelTransferAim() {
		return TRANSFER.cancelAim();
	}

	/** Passes the use key to the carrier. */
	public static boolean useCarry(Minecraft mc) {
		return mc.player != null && CARRY.use(mc.player);
	}

	/** Cancels carrying. */
	public static boolean cancelCarry(Minecraft mc) {
		return mc.player != null && CARRY.cancel(mc.player);
	}

	/** Passes mouse wheel notches to the carrier. */
	public static boolean onWheel(Minecraft mc, int notches) {
		return mc.player != null && CARRY.wheel(mc.player, notches);
	}

	/** The preview of what is carried, if any. */
	@Nullable public static BlockCarrier.Preview carryPreview(Minecraft mc) {
		return mc.player != null ? CARRY.preview(mc.player) : null;
	}

	/** The previewed transfer position, if any. */
	@Nullable public static Vec3 transferPreview(Minecraft mc, float partialTick) {
		return mc.player != null ? TRANSFER.preview(mc.player, partialTick) : null;
	}

	/** Ends every power whose ability is no longer usable. */
	private static void dropLostAbilities(LocalPlayer player) {
		AbilitySet abilities = Abilities.of(player);
		if (swarmForm && !abilities.usable(Ability.SWARM)) {
			swarmForm = false;
			Hud.actionBar(player, Component.translatable("jallarex.msg.ability_unavailable", Component.translatable(Ability.SWARM.nameKey())));
		}
		if (mob != null && (!swarmForm || !abilities.usable(Ability.MOB) || !ClientAbilities.mayImitate(player, mob.type()))) {
			mob = null;
			mobSourceId = -1;
		}
		Disguise disguise = DISGUISE.active();
		if (disguise != null && (!swarmForm || !abilities.usable(disguise.isFluid() ? Ability.WATER_SOURCE : Ability.BLOCK))) DISGUISE.stop(player);
		if (CLIMB.active() && !abilities.usable(Ability.CLIMB)) CLIMB.stop(player);
		CARRY.dropIfLost(player, abilities);
		Transfer transfer = TRANSFER.active();
		if ((TRANSFER.aiming() || transfer != null)
			&& (!swarmForm || !abilities.usable(transfer != null && transfer.passage() != null ? Ability.SQUEEZE : Ability.TRANSFER))) {
			TRANSFER.cancel();
		}
	}

	/** Whether the plain swarm form is free to transfer. */
	private static boolean readyToTransfer(LocalPlayer player) {
		PlayerForm form = Forms.get(player.getId());
		// Carrying and transfer each exclude the other. Only transfer and climbing refuse a
		// passenger, and climbing does not require leaving the cube.
		return swarmForm && !cube && mob == null && DISGUISE.active() == null && !CLIMB.active() && !player.isPassenger()
			&& !CARRY.busy() && form != null && form.phase() == MorphPhase.SWARM && !busy(player);
	}

	/** Whether the plain swarm form is free to carry. */
	private static boolean readyToCarry(LocalPlayer player) {
		PlayerForm form = Forms.get(player.getId());
		return swarmForm && !cube && mob == null && DISGUISE.active() == null && !CLIMB.active() && TRANSFER.active() == null
			&& !TRANSFER.aiming() && form != null && form.phase() == MorphPhase.SWARM && !busy(player);
	}

	/** Whether the plain swarm form is free to climb. */
	private static boolean readyToClimb(LocalPlayer player) {
		PlayerForm form = Forms.get(player.getId());
		return swarmForm && mob == null && DISGUISE.active() == null && TRANSFER.active() == null && !TRANSFER.aiming()
			&& !CARRY.busy() && !player.isPassenger() && !WaterWalk.isSeated(player)
			&& form != null && form.phase() == MorphPhase.SWARM && !busy(player);
	}

	/**
	 * Stops climbing, moving the player to a standing spot first. Without one, the climb goes on
	 * and the player is told there is no room.
	 */
	private static void stopClimbing(LocalPlayer player) {
		Vec3 feet = WallClimb.standingSpot(player);
		if (feet == null) {
			Hud.actionBar(player, Component.translatable("jallarex.msg.no_room"));
			return;
		}
		// The player is moved only when the standing spot differs from the current position.
		if (!feet.equals(player.position())) player.setPos(feet);
		CLIMB.stop(player);
		Hud.actionBar(player, Component.translatable("jallarex.msg.climb_off"));
	}

	private static void leaveMob(LocalPlayer player) {
		// While busy, leaving the mob does nothing and shows no message.
		if (busy(player)) return;
		// With no room to unfold, the mob form stays.
		if (!PowerHitbox.hasRoomToUnfold(player)) {
			Hud.actionBar(player, Component.translatable("jallarex.msg.no_room"));
			return;
		}
		mob = null;
		mobSourceId = -1;
		Hud.actionBar(player, Component.translatable("jallarex.msg.on"));
	}

	/** Whether the player is smothering or the form's mob is busy. */
	private static boolean busy(LocalPlayer player) {
		PlayerForm form = Forms.get(player.getId());
		return smother >= 0 || (form != null && form.mobBusy());
	}

	/** Whether a power holds the local player's input still. */
	public static boolean inputFrozen() {
		// Any of these keeps the player's own input from moving them.
		return DISGUISE.active() != null || TRANSFER.traveling() || CLIMB.active() || smother >= 0 || blownApart() || ascending();
	}

	/** Whether the form's ascension holds the local player. */
	public static boolean ascending() {
		LocalPlayer player = Minecraft.getInstance().player;
		PlayerForm form = player != null ? Forms.get(player.getId()) : null;
		return form != null && form.ascension().holdsPlayer();
	}

	/** Interrupts a held ascension on movement or a fresh jump, crouch, attack or use press. */
	private static void interruptAscension(Minecraft mc, LocalPlayer player) {
		boolean jump = mc.options.keyJump.isDown(), sneak = mc.options.keyShift.isDown();
		boolean attack = mc.options.keyAttack.isDown(), use = mc.options.keyUse.isDown();
		boolean moving = mc.options.keyUp.isDown() || mc.options.keyDown.isDown()
			|| mc.options.keyLeft.isDown() || mc.options.keyRight.isDown();
		boolean pressed = (jump && !jumpWasDown) || (sneak && !sneakWasDown)
			|| (attack && !attackWasDown) || (use && !useWasDown);
		jumpWasDown = jump;
		sneakWasDown = sneak;
		attackWasDown = attack;
		useWasDown = use;
		PlayerForm form = Forms.get(player.getId());
		if (form != null && form.ascension().holdsPlayer() && (moving || pressed)) {
			form.ascension().interrupt();
		}
	}

	/** Whether the local player's form is blown apart. */
	public static boolean blownApart() {
		LocalPlayer player = net.minecraft.client.Minecraft.getInstance().player;
		PlayerForm form = player != null ? Forms.get(player.getId()) : null;
		return form != null && form.blownApart();
	}

	public static boolean climbing() {
		return CLIMB.active();
	}

	/** Resets to human without notifying the server. */
	public static void reset() {
		// lastSent is set to HUMAN, so the next tick sends only a state that differs from human.
		// pendingForm and the key edge states are left as they are.
		swarmForm = cube = false;
		mob = null;
		mobSourceId = -1;
		smother = -1;
		holdTarget = -1;
		TRANSFER.cancel();
		DISGUISE.forget();
		CLIMB.forget();
		CARRY.reset();
		lastSent = PowerState.HUMAN;
	}

	private static void send(Minecraft mc, PowerState state) {
		// Without a connection nothing is sent and lastSent keeps its old value, so the same state
		// is tried again next tick.
		if (mc.getConnection() == null) return;
		JallaRexNetwork.sendToServer(new PowerStatePayload(state));
		lastSent = state;
	}
}
