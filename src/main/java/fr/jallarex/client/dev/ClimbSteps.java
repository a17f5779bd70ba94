package fr.jallarex.client.dev;

import fr.jallarex.client.KeyBindings;
import fr.jallarex.client.form.Forms;
import fr.jallarex.client.form.PlayerForm;
import fr.jallarex.power.WallClimb;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.Direction;

/**
 * A course to climb: ledges up to an overhanging lip, and a staircase down the other side.
 * The swarm pours into a blob, crawls up and over, glides down, and stands again.
 */
final class ClimbSteps {

	/**
	 * Written by the "climb start" step and read by later steps, which run ticks after this list
	 * is built.
	 */
	private static double startY;

	private ClimbSteps() {
	}

	/**
	 * Order is the playthrough order: each step runs, then waits its ticks, and the watchers keep
	 * ticking while it waits.
	 */
	static List<DevAutoTest.Step> steps(Minecraft mc) {
		// A mutable copy, so burst() and the later add calls can append to it.
		List<DevAutoTest.Step> steps = new java.util.ArrayList<>(List.of(
				new DevAutoTest.Step("climb", 20, () -> {
					mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
					DevGame.hideGui(mc, true);
					DevGame.command(mc, "clear @s");
					// The course is built relative to where the player lands. Yaw -90 faces +x,
					// the way the course runs, and pitch 25 looks slightly down.
					DevGame.command(mc, "tp @s ~40 ~ ~ -90 25");
				}),
				new DevAutoTest.Step("climb course", 20, () -> {
					// Clears x -2..12, y 0..8, z -3..3 around the player, one block wider in z
					// than the course, so nothing left from earlier steps touches it.
					DevGame.command(mc, "fill ~-2 ~ ~-3 ~12 ~8 ~3 minecraft:air");
					// The climb: ledges stepping up to a lipped platform.
					DevGame.command(mc, "fill ~3 ~ ~-2 ~3 ~ ~2 minecraft:stone");
					DevGame.command(mc, "fill ~4 ~ ~-2 ~4 ~1 ~2 minecraft:stone");
					// The platform fills y 0..4, so its top is 5 above the floor. The 4.9 height
					// check later measures against that.
					DevGame.command(mc, "fill ~5 ~ ~-2 ~7 ~4 ~2 minecraft:stone");
					// The overhanging lip to climb over.
					DevGame.command(mc, "fill ~2 ~4 ~-2 ~4 ~4 ~2 minecraft:cobblestone");
					// A staircase descending to a flat stretch of floor.
					DevGame.command(mc, "fill ~8 ~ ~-2 ~8 ~3 ~2 minecraft:stone_bricks");
					// The stair columns go 4, 3, 2 and 1 blocks high, one step lower per block of
					// x.
					DevGame.command(mc, "fill ~9 ~ ~-2 ~9 ~2 ~2 minecraft:stone_bricks");
					DevGame.command(mc, "fill ~10 ~ ~-2 ~10 ~1 ~2 minecraft:stone_bricks");
					DevGame.command(mc, "fill ~11 ~ ~-2 ~11 ~ ~2 minecraft:stone_bricks");
					// Flow out unless the swarm is already wanted.
					PlayerForm climbForm = Forms.get(mc.player.getId());
					// The key toggles, so pressing it while the swarm is already wanted would turn
					// it off.
					if (climbForm == null || !climbForm.wanted().swarm()) {
						DevAutoTest.press(KeyBindings.TOGGLE_FORM); // swarm flows out
					}
				}),
				new DevAutoTest.Step("climb start", 1, () -> {
					// Taken before the climb key, with the player standing on the floor, so later
					// heights count from the floor.
					startY = mc.player.getY();
					DevAutoTest.press(KeyBindings.CLIMB); // press and collapse into a box
				})));

		// The swarm pours into a blob; the frames are kept so the transition can be read.
		burst(steps, mc, "70p", 8, 2);
		// No action; it only lets the pour finish before the check.
		steps.add(new DevAutoTest.Step("climb pour settle", 12, () -> {
		}));
		steps.add(new DevAutoTest.Step("climb poured", 2, () -> {
			DevAutoTest.shot(mc, "70-climb-poured");
			PlayerForm form = Forms.get(mc.player.getId());
			DevAutoTest.log("climb: blob %.2f".formatted(form != null ? form.climbBlend() : -1.0F));
			// A missing form fails here too, not only a partial blend.
			if (form == null || form.climbBlend() < 0.99F) {
				DevAutoTest.fail("the swarm did not pour into the blob");
			}
			AutoTestChecks.checkHeight(mc, WallClimb.SIZE, "climbing");
			// Watch the whole climb from here on.
			ClimbWatch.start(mc);
			// Held through the following steps until "climb stop" releases it. ClimbWatch turns
			// the player to aim it.
			mc.options.keyUp.setDown(true); // forward from the start
		}));

		// The start of the climb, one frame a tick.
		burst(steps, mc, "71p", 10, 1);

		// Watch it cross: up the steps, around the overhang, along its underside, and
		// back down the staircase.
		String[] climb = {"71a-climb-steps", "71b-climb-wall", "71c-climb-ceiling",
				"71d-climb-edge", "71e-climb-over", "71f-climb-top", "71g-climb-down",
				"71h-climb-down", "71i-climb-down", "71j-climb-down", "71k-climb-down"};
		for (String name : climb) {
			// 11 shots, 6 ticks apart, so the crossing is given about 66 ticks.
			steps.add(new DevAutoTest.Step(name, 6, () -> {
				DevAutoTest.shot(mc, name);
				DevAutoTest.log("%s: at %.2f %.2f %.2f, projections holding %d".formatted(name,
						mc.player.getX(), mc.player.getY() - startY, mc.player.getZ(), ClimbWatch.podsHolding(mc)));
			}));
		}

		steps.addAll(List.of(
				new DevAutoTest.Step("climb stop", 20, () -> mc.options.keyUp.setDown(false)),
				new DevAutoTest.Step("climb at rest", 2, () -> {
			DevAutoTest.shot(mc, "72-climb-rest");
			// Stopped first, so track() cannot change the numbers while they are checked.
			ClimbWatch.watching = false;
			ClimbWatch.report("climb");
			// The overhang must have been climbed from underneath.
			if (!ClimbWatch.faces.contains(net.minecraft.core.Direction.DOWN)) {
				DevAutoTest.fail("the climb never crawled along the overhang's underside");
			}
			if (!ClimbWatch.faces.contains(net.minecraft.core.Direction.WEST)) {
				DevAutoTest.fail("the climb never crawled up a wall");
			}
			// Measured at the player's feet, from where the climb started.
			if (ClimbWatch.highest - startY < 4.9) {
				DevAutoTest.fail("the climb did not reach the top of the overhang");
			}
			if (ClimbWatch.longestUnheld > 3) {
				DevAutoTest.fail("the climbing box went too long without a surface");
			}
			// The server's player must have followed the client's, without counting a fall.
			if (ClimbWatch.serverGap > 0.3) {
				DevAutoTest.fail("the server's player strayed from the client's (moved wrongly?)");
			}
			if (ClimbWatch.serverFall > 1.0) {
				DevAutoTest.fail("the server counted a fall while climbing");
			}
			if (ClimbWatch.jumps > 0) {
				DevAutoTest.fail("the climbing player jumped across a corner");
			}
			if (ClimbWatch.podsHeld < 15) {
				DevAutoTest.fail("the blob threw too few projections onto the blocks");
			}
			// A projection must hold on to a real block, not to empty air.
			if (ClimbWatch.podsAdrift > 0) {
				DevAutoTest.fail("a projection of the blob stuck to nothing");
			}
			if (ClimbWatch.shareHolding() < 0.6F) {
				DevAutoTest.fail("the blob moved on without holding on to anything too often");
			}
			if (ClimbWatch.blobGap > 0.5) {
				DevAutoTest.fail("the blob strayed from the climbing box");
			}
			// The voxels must follow the blob.
			if (ClimbWatch.voxelLag > 0.3F) {
				DevAutoTest.fail("voxels of the blob trailed behind their places");
			}
			// The staircase is to be glided down, not crawled face by face.
			if (ClimbWatch.faces.contains(net.minecraft.core.Direction.EAST)) {
				DevAutoTest.fail("the blob climbed down the steps face by face");
			}
			// The blob must have come back down to where it started.
			if (mc.player.getY() > startY + 0.5) {
				DevAutoTest.fail("the blob did not glide down the staircase");
			}
		}),
				// The climbing blob, seen from its own eyes.
				new DevAutoTest.Step("climb in first-person", 10, () -> {
					mc.options.setCameraType(CameraType.FIRST_PERSON);
					mc.player.setXRot(60.0F); // look down
				}),
				new DevAutoTest.Step("climb first-person", 2, () -> {
					DevAutoTest.shot(mc, "73-climb-first-person");
				}),
				new DevAutoTest.Step("climb stand up", 1, () -> {
					mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
					mc.player.setXRot(25.0F);
					DevAutoTest.press(KeyBindings.CLIMB); // swarm flows back into the player
				})));

		// The standup, frames kept (1.2 s).
		burst(steps, mc, "74p", 8, 2);

		steps.addAll(List.of(
				new DevAutoTest.Step("climb stand settle", 13, () -> {
				}),
				new DevAutoTest.Step("climb standing", 2, () -> {
					DevAutoTest.shot(mc, "74-climb-standing");
					AutoTestChecks.checkHeight(mc, 1.8F, "standing up from the climb");
					// The form must put the blob fully away once the player stands again.
					PlayerForm form = Forms.get(mc.player.getId());
					if (form != null && form.climbBlend() > 0.01F) {
						DevAutoTest.fail("the blob did not stand back up");
					}
				}),
				new DevAutoTest.Step("climb power off", 40, () -> {
					DevAutoTest.press(KeyBindings.TOGGLE_FORM);
				})));
		return steps;
	}

	/**
	 * Appends n steps, each taking one screenshot and waiting `every` ticks. For example, ("70p",
	 * 8, 2) gives "climb 70p0".."climb 70p7", spread over about 24 ticks.
	 */
	private static void burst(List<DevAutoTest.Step> steps, Minecraft mc, String prefix, int n, int every) {
		for (int i = 0; i < n; i++) {
			String name = prefix + i;
			steps.add(new DevAutoTest.Step("climb " + name, every, () -> DevAutoTest.shot(mc, name)));
		}
	}

}
