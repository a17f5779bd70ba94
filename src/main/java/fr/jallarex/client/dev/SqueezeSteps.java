package fr.jallarex.client.dev;

import fr.jallarex.client.ClientEvents;
import fr.jallarex.client.KeyBindings;
import fr.jallarex.client.disguise.SeeThrough;
import fr.jallarex.client.form.Forms;
import fr.jallarex.client.form.PlayerForm;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntFunction;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** The squeeze-through walls: iron bars, a door and a slit. */
final class SqueezeSteps {

	/** The spot the squeeze walls are built at, with room to walk to them. */
	private static BlockPos base = BlockPos.ZERO;
	/** Where the player stands before walking through the jam. */
	private static BlockPos start = BlockPos.ZERO;

	/** The camera's eyes on the previous tick, to measure how far it jumps in one tick. */
	private static @Nullable Vec3 lastCamera;
	/** True while a squeeze watches what the camera does. */
	private static boolean watchingCamera;
	/**
	 * Largest distance the camera's eyes moved between two ticks of a squeeze. More than 0.4
	 * blocks fails.
	 */
	private static double cameraMaxStep;
	/** The shadow's radius on the previous tick: it shrinks while the body is poured through. */
	private static float lastShadow = -1F;
	/**
	 * Largest change of the shadow's radius between two ticks. More than 0.5 fails.
	 */
	private static float shadowMaxStep;
	/**
	 * Smallest shadow radius seen. It starts at 1 and must reach 0.05 or less.
	 */
	private static float shadowMin;
	/** How far behind the player the camera is: at the start, and at its closest during a squeeze. */
	private static double firstReach = -1.0D;
	/**
	 * Reach on the latest tick. The closest reach may fall at most 0.25 below the smaller of this
	 * and the first reach.
	 */
	private static double lastReach;
	private static double shortestReach;
	private static final float SHADOW_MAX_STEP = 0.5F;

	private SqueezeSteps() {
	}

	/** Watches the camera and the shadow while a squeeze is under way. */
	static void trackCamera(Minecraft mc) {
		// Set true by a wall's leaving step and cleared by its through step, so only that stretch
		// is measured.
		if (!watchingCamera) return;
		var form = Forms.get(mc.player.getId());
		if (form != null) {
			float shadow = form.shadowRadius(1F);
			// A negative last radius means there was no earlier tick, so the first tick records no
			// step.
			if (lastShadow >= 0F) shadowMaxStep = Math.max(shadowMaxStep, Math.abs(shadow - lastShadow));
			shadowMin = Math.min(shadowMin, shadow);
			lastShadow = shadow;
		}
		Vec3 eyes = mc.player.getEyePosition();
		Vec3 camera = ClientEvents.onCameraEyes(mc.player, eyes.x, eyes.y, eyes.z);
		double reach = DevGame.cameraPosition(mc).distanceTo(camera);
		// Negative until the first tick after a reset.
		if (firstReach < 0.0D) firstReach = reach;
		lastReach = reach;
		shortestReach = Math.min(shortestReach, reach);
		// Null on the first tick after a reset, so that tick records no jump.
		if (lastCamera != null) cameraMaxStep = Math.max(cameraMaxStep, camera.distanceTo(lastCamera));
		lastCamera = camera;
	}

	/** Squeezing through the obstacles: a wall of bars, a door, a chest. */
	static List<DevAutoTest.Step> steps(Minecraft mc) {
		var steps = new ArrayList<DevAutoTest.Step>();
		steps.add(new DevAutoTest.Step("squeeze", 60, () -> {
			DevGame.command(mc, "clear @s");
			mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
			BlockPos at = mc.player.blockPosition();
			// 100 blocks north of where the player stands.
			base = new BlockPos(at.getX(), at.getY(), at.getZ() - 100);
			// Block centre at yaw -90, facing +x, which is where every wall is built.
			DevGame.command(mc, String.format(Locale.ROOT, "tp @s %.1f %d %.1f -90 25", base.getX() + 0.5, base.getY(), base.getZ() + 0.5));
			var form = Forms.get(mc.player.getId());
			// The same key turns the power on and off, so it is pressed only when the swarm is not
			// already wanted.
			if (form == null || !form.wanted().swarm()) DevAutoTest.press(KeyBindings.TOGGLE_FORM);
		}));
		// %1$ is the wall's x, %2$ to %4$ are rows y to y+2, and %3$ to %5$ are z-2 to z+2: a wall
		// one block thick, three high and five wide.
		String bars = "fill %1$d %2$d %3$d %1$d %4$d %5$d minecraft:iron_bars";
		// The north offsets 0, 8, 16, 24 and 32 keep each wall's cleared box (z-3 to z+3) apart
		// from the others.
		wall(mc, steps, "bars", 0, "80", -90F, mc.options.keyUp, z -> new String[]{bars});
		// The player faces west and holds back, so the same +x wall is reached walking backwards.
		wall(mc, steps, "bars backwards", 24, "83", 90F, mc.options.keyDown, z -> new String[]{bars});
		wall(mc, steps, "bars on the slant", 32, "84", -60F, mc.options.keyUp, z -> new String[]{bars});
		// The door sits in the middle of the stone wall, its lower half on y and its upper half on
		// y+1 (%6$).
		wall(mc, steps, "door", 8, "81", -90F, mc.options.keyUp, z -> new String[]{
			"fill %1$d %2$d %3$d %1$d %4$d %5$d minecraft:stone",
			"setblock %1$d %2$d " + z + " minecraft:oak_door[facing=west,half=lower]",
			"setblock %1$d %6$d " + z + " minecraft:oak_door[facing=west,half=upper]"});
		// Chests replace the bottom row of stone. A chest is lower than a full block, so only a
		// thin gap is left under the stone.
		wall(mc, steps, "slit", 16, "82", -90F, mc.options.keyUp, z -> new String[]{
			"fill %1$d %2$d %3$d %1$d %4$d %5$d minecraft:stone",
			"fill %1$d %2$d %3$d %1$d %2$d %5$d minecraft:chest[facing=west]"});
		// The forward key is released so it is not left held once the walls are done.
		steps.add(new DevAutoTest.Step("squeeze end", 10, () -> mc.options.keyUp.setDown(false)));
		return steps;
	}

	/**
	 * Checks that the body is poured through a sideways jam from the side facing the wall: the
	 * voxels that have left the body are on that side.
	 */
	private static void checkWallSideFirst(PlayerForm form, String name) {
		var swarm = form.swarm();
		var body = form.body();
		if (swarm == null || body == null) return;
		// Taking the smaller count keeps both arrays in bounds.
		int n = Math.min(swarm.size, body.count);
		int goneCount = 0;
		double all = 0.0D;
		double gone = 0.0D;
		for (int k = 0; k < n; k++) {
			// Only x is compared, because every wall is on the +x side of the start whichever way
			// the player faces.
			all += body.cx[k];
			float dx = swarm.px[k] - body.cx[k];
			float dy = swarm.py[k] - body.cy[k];
			float dz = swarm.pz[k] - body.cz[k];
			// A voxel counts as gone once it is more than 0.1 block from its place in the body
			// (0.1 squared is 0.01).
			if (dx * dx + dy * dy + dz * dz > 0.01F) {
				gone += body.cx[k];
				goneCount++;
			}
		}
		// Returning here keeps the averages below from dividing by zero.
		if (goneCount == 0) {
			DevAutoTest.fail("no voxel has left the body yet at the " + name);
			return;
		}
		// Mean x of the gone voxels minus mean x of all voxels. For example, 0.52 against 0.47
		// gives 0.05, which clears the 0.03 floor.
		double lead = gone / goneCount - all / n;
		DevAutoTest.log(String.format("%s: %d voxels gone, %.3f blocks towards the wall from the middle of the body", name, goneCount, lead));
		if (lead < 0.03D) DevAutoTest.fail("the squeeze through the " + name + " did not start from the side of the body facing the wall");
	}

	/**
	 * A jam built 2 blocks in front of the player, the player walking into it, and the body
	 * recomposing itself on the other side.
	 */
	private static void wall(Minecraft mc, List<DevAutoTest.Step> steps, String name, int north, String shot, float yaw, KeyMapping key, IntFunction<String[]> build) {
		String slug = name.replace(' ', '-');
		steps.add(new DevAutoTest.Step(name + " wall", 20, () -> {
			// Each wall stands `north` blocks north of base.
			start = base.north(north);
			int x = start.getX() + 2;
			int y = start.getY();
			int z = start.getZ();
			// Clears x-3 to x+4, y to y+3 and z-3 to z+3, a box that holds the start (x-2), the
			// wall and the far side.
			DevGame.command(mc, String.format("fill %d %d %d %d %d %d minecraft:air", x - 3, y, z - 3, x + 4, y + 3, z + 3));
			for (String command : build.apply(z))
				DevGame.command(mc, String.format(command, x, y, z - 2, y + 2, z + 2, y + 1));
			// Puts the player at the centre of the start block, at this wall's yaw and pitch 50.
			DevGame.command(mc, String.format(Locale.ROOT, "tp @s %.1f %d %.1f %.0f 50", start.getX() + 0.5, y, start.getZ() + 0.5, yaw));
		}));
		steps.add(new DevAutoTest.Step(name + " walk into it", 22, () -> key.setDown(true)));
		steps.add(new DevAutoTest.Step(name + " leaving", 12, () -> {
			key.setDown(false);
			DevAutoTest.shot(mc, shot + "a-squeeze-" + slug + "-leaving");
			var form = Forms.get(mc.player.getId());
			var transfer = form != null ? form.wanted().transfer() : null;
			var through = transfer != null ? transfer.passage() : null;
			// Fails when there is no form, no transfer or no passage.
			if (through == null) {
				DevAutoTest.fail("no squeeze through the " + name);
				return;
			}
			DevAutoTest.log(String.format("squeeze through the %s: opening at %.3f %.3f %.3f (depth %.3f), feet to %.2f %.2f %.2f",
				name, through.x(), through.y(), through.z(), through.depth(), transfer.x(), transfer.y(), transfer.z()));
			// Pixel triples on the wall's plane at x+2. Null means the textures could not be read,
			// which also fails.
			float[] holes = SeeThrough.holes(mc.level, through.dir().getAxis(), start.getX() + 2, mc.player.getBoundingBox(), 0.45D);
			DevAutoTest.log("see-through pixels in front of the body: " + (holes == null ? "textures not readable" : holes.length / 3));
			if (holes == null || holes.length == 0) DevAutoTest.fail("no see-through pixel in the " + name);
			checkWallSideFirst(form, name);
			// A null camera and a -1 shadow mean there is no previous tick. MAX_VALUE lets the
			// first reach become the closest, and starting shadowMin at 1 lets any smaller radius
			// replace it.
			watchingCamera = true;
			lastCamera = null;
			cameraMaxStep = 0.0D;
			firstReach = -1.0D;
			shortestReach = Double.MAX_VALUE;
			lastShadow = -1F;
			shadowMaxStep = 0F;
			shadowMin = 1F;
		}));
		steps.add(new DevAutoTest.Step(name + " pouring", 12, () -> DevAutoTest.shot(mc, shot + "b-squeeze-" + slug + "-pouring")));
		steps.add(new DevAutoTest.Step(name + " coming out", 14, () -> DevAutoTest.shot(mc, shot + "c-squeeze-" + slug + "-out")));
		steps.add(new DevAutoTest.Step(name + " recomposed", 25, () -> DevAutoTest.shot(mc, shot + "d-squeeze-" + slug + "-recomposed")));
		steps.add(new DevAutoTest.Step(name + " through", 2, () -> {
			DevAutoTest.shot(mc, shot + "e-squeeze-" + slug + "-through");
			// Measured from the middle of the wall block (x+2.5). At least 0.3 is needed.
			double past = mc.player.getX() - (start.getX() + 2.5D);
			DevAutoTest.log(String.format("past the %s wall by %.2f blocks, in a wall: %s", name, past, mc.player.isInWall()));
			if (past < 0.3D) DevAutoTest.fail("the body did not get through the " + name);
			if (mc.player.isInWall()) DevAutoTest.fail("the player is stuck in the " + name);
			var form = Forms.get(mc.player.getId());
			if (form != null && form.swarm() != null && form.swarm().flying()) DevAutoTest.fail("the squeeze through the " + name + " has not ended");
			// Watching stops here so the values below no longer change while they are logged and
			// judged.
			watchingCamera = false;
			DevAutoTest.log(String.format("%s: the camera's eyes moved at most %.3f blocks in a tick", name, cameraMaxStep));
			DevAutoTest.log(String.format("%s: the shadow went down to %.2f, changing at most %.2f in a tick, now %.2f", name, shadowMin, shadowMaxStep, lastShadow));
			DevAutoTest.log(String.format("%s: the third-person camera was %.2f blocks behind at the start, %.2f at the end, %.2f at the closest", name, firstReach, lastReach, shortestReach));
			// The camera must keep its distance through the jam: no zoom-in against the wall.
			if (shortestReach < Math.min(firstReach, lastReach) - 0.25D) DevAutoTest.fail("the third-person camera zoomed in through the " + name);
			if (shadowMin > 0.05F) DevAutoTest.fail("the shadow did not fade out during the squeeze through the " + name);
			if (shadowMaxStep > SHADOW_MAX_STEP) DevAutoTest.fail("the shadow jumped during the squeeze through the " + name);
			if (cameraMaxStep > 0.4D) DevAutoTest.fail("the camera jumped through the " + name + " instead of gliding");
		}));
	}
}
