package fr.jallarex.client.dev;

import fr.jallarex.client.form.Forms;
import fr.jallarex.client.form.PlayerForm;
import fr.jallarex.client.swarm.BlobPose;
import fr.jallarex.client.swarm.Swarm;
import fr.jallarex.power.SurfaceContact;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Everything that should not happen while the player climbs, noticed tick by tick
 * instead of inferred from a screenshot; it also steers the player along the course.
 */
final class ClimbWatch {

	/**
	 * Gates track(). start() sets it, and ClimbSteps clears it before the report.
	 */
	static boolean watching;
	/** Which kinds of wall were held, accumulated over the whole climb. */
	static final Set<Direction> faces = EnumSet.noneOf(Direction.class);
	/** The longest stretch of ticks spent with no surface under the player's body. */
	static int longestUnheld;
	/** The highest point reached: the climb must not stop halfway. */
	static double highest;
	/** The worst gap between the server's player and the client's. */
	static double serverGap;
	/** The largest fall distance the server counted while the client climbed. */
	static double serverFall;
	/** Ticks in which the player moved further than half a block. */
	static int jumps;
	/** The furthest the blob's core strayed from the climbing box. */
	static double blobGap;
	/** The furthest a voxel of the blob strayed from the place it is heading for. */
	static float voxelLag;
	/** Projections of the blob that held on to no block over the whole climb. */
	static int podsAdrift;
	/** Projections that took hold since the climb started, each hold counted once. */
	static int podsHeld;
	/** Ticks the blob moved faster than 2. */
	private static int moving;
	/** ...of which at least one projection held on to a block. */
	private static int holdingWhileMoving;
	/** The projection ids already counted, so each hold is counted once. */
	private static final int[] SEEN = new int[8];
	/**
	 * The current run of ticks without a surface. longestUnheld keeps the longest run.
	 */
	private static int unheld;
	/**
	 * Last tick's position, used for the stall test and the jump count.
	 */
	private static Vec3 last;
	/**
	 * Taken at start(), after the pour, so the leg thresholds count from the start of the crawl.
	 */
	private static double startY;
	/** Scratch for the contact probe. */
	private static final SurfaceContact.Patch PATCH = new SurfaceContact.Patch();

	private ClimbWatch() {
	}

	/**
	 * Resets every total, so a second climb is judged on its own ticks.
	 */
	static void start(Minecraft mc) {
		watching = true;
		faces.clear();
		unheld = 0;
		longestUnheld = 0;
		highest = mc.player.getY();
		serverFall = 0;
		serverGap = 0;
		jumps = 0;
		blobGap = 0;
		voxelLag = 0;
		podsAdrift = 0;
		podsHeld = 0;
		holdingWhileMoving = 0;
		moving = 0;
		java.util.Arrays.fill(SEEN, 0);
		last = mc.player.position();
		leg = 0;
		startY = mc.player.getY();
	}

	/**
	 * Which leg of the course the climb is on, moved on where the player stalls high
	 * enough; the player is turned to face the way that leg goes.
	 */
	private static int leg;

	static void track(Minecraft mc) {
		if (!watching) {
			return;
		}
		LocalPlayer player = mc.player;
		AABB box = player.getBoundingBox();
		// The face the box is holding on to, if any.
		Direction contact = SurfaceContact.find(player.level(), player, box, null, 0.08, PATCH);
		// Under 0.02 blocks since last tick counts as stalled.
		boolean stalled = player.position().distanceTo(last) < 0.02;
		double climbed = player.getY() - startY;
		// Move on to the next leg once the player stalls above the current one.
		if (leg == 0 && stalled && climbed > 3) {
			leg = 1;
		} else if (leg == 1 && stalled && climbed > 4) {
			leg = 2;
		}
		// Yaw 90 faces -x, back toward the lip, with the pitch raised to look up. The other legs
		// face +x.
		float facing = leg == 1 ? 90 : -90;
		player.setYRot(facing);
		// The previous yaw is set too, so no turn is interpolated between the two.
		player.yRotO = facing;
		player.setXRot(leg == 1 ? -30 : 25);

		if (contact != null) {
			faces.add(contact);
			unheld = 0;
		} else if (Double.isNaN(SurfaceContact.floorWithin(player.level(), player, box, 2.1))) {
			longestUnheld = Math.max(longestUnheld, ++unheld);
		} else {
			// A floor within reach below the box counts as a surface too.
			unheld = 0;
		}
		highest = Math.max(highest, player.getY());
		// Gravity back on means the climb let go.
		if (!player.isNoGravity()) {
			DevAutoTest.log(("climb let go at %.2f %.2f %.2f (dy %.2f)".formatted(player.getX(),
					player.getY(), player.getZ(), player.getY() - last.y)));
		}

		// The blob itself: where it sits and what it is holding on to.
		PlayerForm form = Forms.get(player.getId());
		BlobPose pose = form != null ? form.blobPose() : null;
		// Measured only once the blob is fully blended in.
		if (pose != null && form.climbBlend() >= 1) {
			Vec3 centre = box.getCenter();
			Vec3 blob = new Vec3(pose.coreX, pose.coreY, pose.coreZ);
			// Measured against both this tick's box and last tick's, so a blob trailing by
			// a tick is not counted as a gap.
			Vec3 before = centre.add(player.xo - player.getX(), player.yo - player.getY(), player.zo - player.getZ());
			double d = Math.min(centre.distanceTo(blob), before.distanceTo(blob));
			// Logged only when above 0.4 and worse than the worst so far.
			if (d > 0.4 && d > blobGap) {
				DevAutoTest.log(("climb blob gap %.2f at %.2f %.2f %.2f, face %s, core %.2f %.2f %.2f,"
						+ " n %.2f %.2f %.2f").formatted(d, player.getX(), player.getY(), player.getZ(), contact,
						pose.coreX, pose.coreY, pose.coreZ, pose.nx, pose.ny, pose.nz));
			}
			blobGap = Math.max(blobGap, d);
			for (int i = 0; i < 8; i++) {
				// Id 0 marks an empty slot. A hold is counted once for as long as its slot keeps
				// the same id.
				if (pose.podId[i] != 0 && pose.holding[i] && SEEN[i] != pose.podId[i]) {
					SEEN[i] = pose.podId[i];
					podsHeld++;
					// Checked once per counted hold, not on every tick it holds.
					if (!onBlock(mc, pose.anchorX[i], pose.anchorY[i], pose.anchorZ[i])) {
						podsAdrift++;
					}
				}
			}
			// Measured only on ticks the blob really moves.
			if (pose.speed > 2) {
				moving++;
				if (podsHolding(mc) > 0) {
					holdingWhileMoving++;
				}
			}
			Swarm swarm = form.drawSwarm();
			if (swarm != null) {
				for (int i = 0; i < swarm.px.length; i++) {
					// Only voxels fully in the blob are held to their places.
					if (!(swarm.climbShare[i] < 0.99F)) {
						float dx = swarm.px[i] - swarm.tx[i];
						float dy = swarm.py[i] - swarm.ty[i];
						float dz = swarm.pz[i] - swarm.tz[i];
						float lag = net.minecraft.util.Mth.sqrt(dx * dx + dy * dy + dz * dz);
						if (lag > 0.3F && lag > voxelLag) {
							DevAutoTest.log("climb voxel lag %.2f at %.2f %.2f %.2f, face %s"
									.formatted(lag, player.getX(), player.getY(), player.getZ(), contact));
						}
						voxelLag = Math.max(voxelLag, lag);
					}
				}
			}
		}

		Vec3 now = player.position();
		// More than half a block in one tick counts as a jump.
		if (now.distanceTo(last) > 0.5) {
			// No tick of the climb may move the player further than it crawls.
			jumps++;
			DevAutoTest.log("climb jump: %.2f %.2f %.2f -> %.2f %.2f %.2f, face %s".formatted(
					last.x, last.y, last.z, now.x, now.y, now.z, contact));
		}
		last = now;
		ServerPlayer sp = AutoTestChecks.serverPlayer(mc);
		if (sp != null) {
			// Compared with the client's current and previous position, as the server may be a tick behind.
			double gap = Math.min(sp.position().distanceTo(now), sp.position().distanceTo(player.getPosition(0)));
			serverGap = Math.max(serverGap, gap);
			serverFall = Math.max(serverFall, sp.fallDistance);
		}
	}

	/** The share of the moving ticks in which some projection held on to a block. */
	static float shareHolding() {
		// With no moving ticks this gives 0, which fails the 0.6 check.
		return moving == 0 ? 0 : (float) holdingWhileMoving / moving;
	}

	/** How many of the blob's projections are stuck to something that exists. */
	static int podsHolding(Minecraft mc) {
		PlayerForm form = Forms.get(mc.player.getId());
		BlobPose pose = form != null ? form.blobPose() : null;
		if (pose == null) {
			return 0;
		}
		int n = 0;
		for (int i = 0; i < 8; i++) {
			if (pose.podId[i] != 0 && pose.holding[i] && onBlock(mc, pose.anchorX[i], pose.anchorY[i], pose.anchorZ[i])) {
				n++;
			}
		}
		return n;
	}

	/** Whether there is something solid around an anchor. */
	private static boolean onBlock(Minecraft mc, double x, double y, double z) {
		// A cube 0.12 blocks across, centred on the anchor. It is solid when it collides with
		// anything.
		return !mc.level.noCollision(new AABB(x - 0.06, y - 0.06, z - 0.06, x + 0.06, y + 0.06, z + 0.06));
	}

	static void report(String when) {
		DevAutoTest.log(("%s: faces held %s, longest without a surface %d ticks, highest y %.2f,"
				+ " server gap %.3f, server fall %.2f, jumps %d, blob to box %.2f, voxel lag %.2f,"
				+ " projections held %d (%d off a block), holding while moving %.0f%%")
				.formatted(when, faces, longestUnheld, highest, serverGap, serverFall, jumps, blobGap,
						voxelLag, podsHeld, podsAdrift, shareHolding() * 100));
	}
}
