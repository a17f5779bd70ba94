/*
 * Builds an ordered list of named test steps that take the swarm form across a pool: forming a
 * boat on the water, steering it, dropping out with Shift, toggling the power with V while
 * swimming, falling onto the water and driving ashore. Each step's action presses or releases
 * keys, takes screenshots or checks the player's state, so a key held down in one step stays down
 * until a later step releases it. The BoatWatch flags are switched on and off across steps in the
 * same way. The health field carries a value from the fall step to the check after it.
 */
package fr.jallarex.client.dev;

import fr.jallarex.client.KeyBindings;
import fr.jallarex.client.form.Forms;
import fr.jallarex.power.WaterWalk;

import java.util.List;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/** Swarm boats in the water: riding, dismounting, walking on water. */
final class WaterSteps {

	/** The player's health just before a fall: checked again after it lands. */
	private static float waterHealth;

	/**
	 * Static holder only: never instantiated.
	 */
	private WaterSteps() {
	}

	/** Swarm boats in the water: riding, dismounting, walking on water. */
	static List<DevAutoTest.Step> steps(Minecraft mc) {
		// The list's order is the run order; moving a step can leave a key held or a watch
		// running.
		return List.of(
			new DevAutoTest.Step("pool", 30, () -> {
				DevGame.command(mc, "clear @s");
				// Relative to the player: 13 blocks wide (x -6..6), three layers below the feet (y
				// -3..-1), and from 3 to 16 blocks ahead in z, so the pool starts a short walk
				// away.
				DevGame.command(mc, "fill ~-6 ~-3 ~3 ~6 ~-1 ~16 minecraft:water");
				// Keeps the position and turns to yaw 0, which faces +z and so towards the pool,
				// with the view tilted down 25 degrees.
				DevGame.command(mc, "tp @s ~ ~ ~ 0 25");
			}),
			new DevAutoTest.Step("onto the water", 16, () -> { mc.options.keyUp.setDown(true); BoatWatch.mountWatch = true; }),
			new DevAutoTest.Step("becoming a boat", 12, () -> DevAutoTest.shot(mc, "60-water-boat-forming")),
			new DevAutoTest.Step("walking on water", 2, () -> {
				DevAutoTest.shot(mc, "60a-water-walking");
				AutoTestChecks.checkOnWater(mc, "walking on water");
				// The boat and eye watches start only once the player is on the water, and they
				// stop at Shift.
				BoatWatch.boatWatch = true;
				BoatWatch.eyeWatch = true;
			}),
			new DevAutoTest.Step("boat ride", 10, () -> {}),
			new DevAutoTest.Step("boat turn left", 12, () -> { AutoTestChecks.checkRiding(mc, "boat ride"); mc.options.keyUp.setDown(false); mc.options.keyLeft.setDown(true); }),
			new DevAutoTest.Step("boat back", 8, () -> { DevAutoTest.shot(mc, "60c-water-turning"); mc.options.keyLeft.setDown(false); mc.options.keyDown.setDown(true); }),
			new DevAutoTest.Step("boat turn right", 10, () -> { DevAutoTest.shot(mc, "60d-water-backward"); mc.options.keyDown.setDown(false); mc.options.keyRight.setDown(true); }),
			new DevAutoTest.Step("stop on the water", 30, () -> mc.options.keyRight.setDown(false)),
			new DevAutoTest.Step("standing on water", 2, () -> {
				DevAutoTest.shot(mc, "60b-water-standing");
				AutoTestChecks.checkOnWater(mc, "in the boat");
				AutoTestChecks.checkRiding(mc, "in the boat");
				AutoTestChecks.checkBoatOverlap(mc);
			}),
			new DevAutoTest.Step("water in first-person", 8, () -> { mc.options.setCameraType(CameraType.FIRST_PERSON); mc.player.setXRot(65f); }),
			new DevAutoTest.Step("water boat in first-person", 2, () -> DevAutoTest.shot(mc, "61-water-first-person")),
			// Shift on the water: the boat has to dissolve, the player has to come out into the
			// water, and the power has to go off.
			new DevAutoTest.Step("shift on the water", 3, () -> { mc.options.setCameraType(CameraType.THIRD_PERSON_BACK); mc.player.setXRot(25f); BoatWatch.boatWatch = false; BoatWatch.eyeWatch = false; BoatWatch.reportBoatRide(); mc.options.keyShift.setDown(true); }),
			new DevAutoTest.Step("shift released", 4, () -> mc.options.keyShift.setDown(false)),
			new DevAutoTest.Step("boat dissolving", 30, () -> DevAutoTest.shot(mc, "62-water-shift")),
			new DevAutoTest.Step("in the water", 2, () -> {
				DevAutoTest.shot(mc, "63-water-sunk");
				DevAutoTest.log("shift on the water: in water " + mc.player.isInWater() + ", riding " + mc.player.isPassenger());
				// Either still being on dry ground or still riding fails the step.
				if (!mc.player.isInWater() || mc.player.isPassenger())
					DevAutoTest.fail("after Shift, the player should be in the water, out of the boat");
				var form = Forms.get(mc.player.getId());
				// A missing form counts as the power being off, so only a form still wanting the
				// swarm fails.
				if (form != null && form.wanted().swarm())
					DevAutoTest.fail("Shift on the water should turn the power off");
				AutoTestChecks.checkNoSwarmBoat(mc, "after Shift");
				// The player's height must be back to the 1.8 of a standing human, not the boat
				// shape.
				AutoTestChecks.checkHeight(mc, 1.8f, "human in the water");
			}),
			// V in the water turns the power on and leaves the swarm in the water, not seated.
			new DevAutoTest.Step("power on in the water with V", 40, () -> DevAutoTest.press(KeyBindings.TOGGLE_FORM)),
			new DevAutoTest.Step("swarm in the water", 2, () -> {
				DevAutoTest.shot(mc, "63b-water-swarm-diving");
				var form = Forms.get(mc.player.getId());
				DevAutoTest.log("V in the water: swarm " + (form != null && form.wanted().swarm()) + ", in water " + mc.player.isInWater() + ", seated " + WaterWalk.isSeated(mc.player));
				// Unlike the Shift check, a missing form fails here, since the power must be on.
				if (form == null || !form.wanted().swarm()) DevAutoTest.fail("V in the water should turn the power on");
				if (!mc.player.isInWater() || WaterWalk.isSeated(mc.player))
					DevAutoTest.fail("the power turned on in the water should leave the swarm in the water");
				AutoTestChecks.checkNoSwarmBoat(mc, "V in the water");
				// Pressing V again here is what the following 40-entry "power off" step waits on.
				DevAutoTest.press(KeyBindings.TOGGLE_FORM);
			}),
			new DevAutoTest.Step("power off in the water", 40, () -> {}),
			new DevAutoTest.Step("sneaking in the water", 3, () -> mc.options.keyShift.setDown(true)),
			new DevAutoTest.Step("shift right-click", 2, () -> KeyMapping.click(KeyBindings.boundKey(mc.options.keyUse))),
			new DevAutoTest.Step("power on in the water", 80, () -> mc.options.keyShift.setDown(false)),
			new DevAutoTest.Step("carried up", 2, () -> {
				DevAutoTest.shot(mc, "64-water-carried-up");
				AutoTestChecks.checkOnWater(mc, "carried up by the water");
			}),
			// A fall onto the water must not hurt.
			new DevAutoTest.Step("survival above the water", 5, () -> DevGame.command(mc, "gamemode survival")),
			new DevAutoTest.Step("fall onto the water", 90, () -> { waterHealth = AutoTestChecks.serverHealth(mc); LandingWatch.watchLanding(mc, "30"); }),
			new DevAutoTest.Step("after the fall onto the water", 2, () -> {
				AutoTestChecks.checkImpact(mc, -1f, -1f, "fall onto the water");
				AutoTestChecks.checkOnWater(mc, "after the fall onto the water");
				// Health is read through the server-side helper, both here and when stored before
				// the fall.
				float health = AutoTestChecks.serverHealth(mc);
				DevAutoTest.log(String.format("fall onto the water: health %.1f -> %.1f", waterHealth, health));
				// Only a drop fails, so equal or regained health passes.
				if (health < waterHealth) DevAutoTest.fail("the fall onto the water hurt");
				// Back to creative, so later steps do not run in survival.
				DevGame.command(mc, "gamemode creative");
			}),
			new DevAutoTest.Step("drive to the bank", 70, () -> {
				BoatWatch.eyeWatch = true;
				// Clearing the maximum makes the "getting ashore" log cover only this drive.
				BoatWatch.eyeMax = 0f;
				mc.player.setYRot(-90f);
				// yRotO is the previous tick's yaw; setting it with yRot stops the vehicle from
				// being drawn turning towards -90 over the next frame.
				if (mc.player.getVehicle() != null) { mc.player.getVehicle().setYRot(-90f); mc.player.getVehicle().yRotO = -90f; }
				// Forward stays held through "on the bank" and is released only in "standing on
				// the bank".
				mc.options.keyUp.setDown(true);
			}),
			new DevAutoTest.Step("on the bank", 30, () -> { DevAutoTest.shot(mc, "65-water-ashore"); BoatWatch.eyeWatch = false; BoatWatch.logEyes("getting ashore"); }),
			new DevAutoTest.Step("standing on the bank", 2, () -> {
				mc.options.keyUp.setDown(false);
				DevAutoTest.shot(mc, "66-water-ashore-standing");
				LocalPlayer player = mc.player;
				DevAutoTest.log("ashore: in water " + player.isInWater() + ", riding " + player.isPassenger() + ", on ground " + player.onGround());
				// Any one of still in water, still riding or not on the ground fails the step.
				if (player.isInWater() || player.isPassenger() || !player.onGround())
					DevAutoTest.fail("the player should be ashore, on foot");
				AutoTestChecks.checkNoSwarmBoat(mc, "ashore");
				AutoTestChecks.checkHeight(mc, 1.8f, "standing on the bank");
			}),
			new DevAutoTest.Step("power off at the end", 40, () -> DevAutoTest.press(KeyBindings.TOGGLE_FORM))
		);
	}
}
