package fr.jallarex.client.form;

import fr.jallarex.client.swarm.BlobPose;
import fr.jallarex.client.swarm.SurfacePath;

import java.util.Random;

import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The swarm blob's shared motion: its core on the sampled surface path, the
 * smoothed facing, and the tentacle pods it throws, grips and recalls.
 */
final class BlobMotion {

	/**
	 * Where a tentacle sits in its throw timeline. Moving throws are quick,
	 * still ones slower; in both the cycle is the same - shoot, hold, retract.
	 */
	private enum Phase {
		SHOOT, HOLD, RETRACT
	}

	/**
	 * The one pose every update returns; its fields are overwritten on each call rather than
	 * copied.
	 */
	private final BlobPose pose = new BlobPose();
	/** Scratch for the sampled surface frame: offset, normal, forward. */
	private final float[] frame = new float[9];

	private final Random random = new Random();

	// Per-pod throw state.
	private final Phase[] phase = new Phase[8];
	/**
	 * Per-slot arrays, indexed like the pose's pod arrays; a slot is live only while pose.podId is
	 * nonzero.
	 */
	private final float[] shootTime = new float[8];
	private final float[] retractTime = new float[8];
	private final float[] holdLeft = new float[8];
	private final float[] letGoBehind = new float[8];
	private final float[] stretch = new float[8];

	/**
	 * True until the first update after construction or reset: that update clears every pod,
	 * zeroes the velocity and snaps the facing.
	 */
	private boolean fresh = true;
	private double lastX;
	private double lastY;
	private double lastZ;

	// Smoothed swarm velocity and facing.
	private float velX;
	private float velY;
	private float velZ;
	private float headX;
	private float headY;
	private float headZ;

	/**
	 * Seconds left until the next throw attempt.
	 */
	private float nextPod;
	private int serial;
	/**
	 * Face normal of the last block hit by ray, read by throwPod right after findHold returns.
	 */
	private float hitNormalX;
	private float hitNormalY;
	private float hitNormalZ;

	/** Forget the history: pods are cleared and the facing snaps on the next update. */
	void reset() {
		fresh = true;
	}

	/**
	 * Step the motion and return its pose.
	 *
	 * @param yaw rest facing when the swarm is standing still, radians
	 */
	BlobPose update(Level level, Entity entity, SurfacePath path,
					double anchorX, double anchorY, double anchorZ,
					float yaw, float dt, float time) {
		if (fresh) {
			for (int p = 0; p < 8; p++) {
				end(p);
			}
			// The first throw comes 0.2 s after a reset.
			nextPod = 0.2F;
		}

		// The shared frame: offset from the anchor, surface normal and forward.
		path.sample(0.0F, anchorX, anchorY, anchorZ, -Mth.sin(yaw), Mth.cos(yaw), frame);
		float nx = frame[3];
		float ny = frame[4];
		float nz = frame[5];
		double px = anchorX + frame[0];
		double py = anchorY + frame[1];
		double pz = anchorZ + frame[2];

		// Smooth the velocity, or the core jitters whenever the delta is one tick oddly long.
		if (!fresh && dt > 0.0F) {
			// Frame-rate independent easing: at dt 0.05 this is 1 - e^-0.6, about 0.45 of the gap
			// per update.
			float ease = 1.0F - (float) Math.exp(-dt * 12.0F);
			velX += (((float) (px - lastX) / dt) - velX) * ease;
			velY += (((float) (py - lastY) / dt) - velY) * ease;
			velZ += (((float) (pz - lastZ) / dt) - velZ) * ease;
		} else {
			// No previous position yet, and a zero dt would divide by zero.
			velX = velY = velZ = 0.0F;
		}
		lastX = px;
		lastY = py;
		lastZ = pz;

		float speed = Mth.sqrt(velX * velX + velY * velY + velZ * velZ);

		face(nx, ny, nz, yaw, speed, dt);
		float fx = headX, fy = headY, fz = headZ;

		// Side axis = facing × normal, so it stays in the surface plane.
		float sx = fy * nz - fz * ny;
		float sy = fz * nx - fx * nz;
		float sz = fx * ny - fy * nx;

		// The core floats 0.14 off the surface along its normal.
		pose.coreX = px + nx * 0.14F;
		pose.coreY = py + ny * 0.14F;
		pose.coreZ = pz + nz * 0.14F;
		pose.fx = fx;  pose.fy = fy;  pose.fz = fz;
		pose.nx = nx;  pose.ny = ny;  pose.nz = nz;
		pose.sx = sx;  pose.sy = sy;  pose.sz = sz;
		pose.speed = speed;
		// Rush reaches 1 at speed 8.4 and is clamped there.
		pose.rush = Mth.clamp(speed / 8.4F, 0.0F, 1.0F);

		// Cleared only after face(), which still needs the flag to snap the facing.
		fresh = false;

		Vec3 core = new Vec3(pose.coreX, pose.coreY, pose.coreZ);
		for (int p = 0; p < 8; p++) {
			if (pose.podId[p] != 0) {
				live(p, core, speed, dt);
			}
		}

		nextPod -= dt;
		if (nextPod <= 0.0F) {
			// Moving, a pod is always thrown; standing still, some throws are skipped.
			boolean moving = speed > 0.6F;
			if (moving || random.nextFloat() < 0.8F) {
				throwPod(level, entity, core, moving, speed);
			}
			// Moving at speed 4, the next throw comes after 0.5..1.5 × 0.55 / 4, about 0.07..0.21
			// s; at or below speed 1, 0.275..0.825 s.
			nextPod = moving ? range(0.5F, 1.5F) * 0.55F / Math.max(speed, 1.0F)
					: range(0.5F, 1.6F);
		}

		return pose;
	}

	private void live(int p, Vec3 core, float speed, float dt) {
		double ax = pose.anchorX[p] - core.x;
		double ay = pose.anchorY[p] - core.y;
		double az = pose.anchorZ[p] - core.z;
		double away = Math.sqrt(ax * ax + ay * ay + az * az);

		switch (phase[p]) {
			case SHOOT -> {
				// Out grows from 0 to 1 over shootTime, and pull follows at 40% of out.
				pose.out[p] = Math.min(1.0F, pose.out[p] + dt / shootTime[p]);
				pose.pull[p] = pose.out[p] * 0.4F;
				if (pose.out[p] >= 1.0F) {
					phase[p] = Phase.HOLD;
					pose.holding[p] = true;
				}
			}
			case HOLD -> {
				pose.pull[p] = Math.min(1.0F, pose.pull[p] + dt * 6.0F);
				holdLeft[p] -= dt;

				// Let go once the swarm has carried past the hold point, or it
				// stretches the pod too far. Standing still, let go once the
				// hold time runs out.
				double behind = -(ax * pose.fx + ay * pose.fy + az * pose.fz);
				// Behind is how far the anchor lies behind the core, measured along the facing.
				boolean passed = speed > 0.6F && behind > letGoBehind[p];
				if (passed || away > stretch[p] || (speed <= 0.6F && holdLeft[p] <= 0.0F)) {
					phase[p] = Phase.RETRACT;
					pose.holding[p] = false;
				}
			}
			case RETRACT -> {
				// Out may dip below zero for one update; end() then clears the slot.
				pose.out[p] -= dt / retractTime[p];
				pose.pull[p] = Math.max(0.0F, pose.pull[p] - dt * 5.0F);
				if (pose.out[p] <= 0.0F) {
					end(p);
				}
			}
		}
	}

	private void throwPod(Level level, Entity entity, Vec3 core, boolean moving, float speed) {
		// Take the first free slot; with all eight busy, this throw is skipped.
		int free = -1;
		for (int p = 0; p < 8; p++) {
			if (pose.podId[p] == 0) {
				free = p;
				break;
			}
		}
		if (free < 0) {
			return;
		}

		Vec3 f = new Vec3(pose.fx, pose.fy, pose.fz);
		Vec3 s = new Vec3(pose.sx, pose.sy, pose.sz);
		Vec3 n = new Vec3(pose.nx, pose.ny, pose.nz);

		// Aim inside the working arc when moving, anywhere around when still.
		float angle = moving ? range(-0.65F, 0.65F) : range(-Mth.PI, Mth.PI);
		// The aim lies in the surface plane; ±0.65 rad is about ±37° off the facing.
		Vec3 aim = f.scale(Mth.cos(angle)).add(s.scale(Mth.sin(angle)));
		float reach = moving ? range(0.7F, 1.4F) + speed * 0.12F : range(0.35F, 0.75F);

		Vec3 hit = findHold(level, entity, core, aim, n, reach);
		if (hit == null) {
			return;
		}

		// Don't grip where another pod already holds.
		for (int p = 0; p < 8; p++) {
			// 0.04 is a squared distance: anchors closer than 0.2 blocks count as taken.
			if (pose.podId[p] != 0 && hit.distanceToSqr(pose.anchorX[p], pose.anchorY[p], pose.anchorZ[p]) < 0.04) {
				return;
			}
		}

		// Pod ids skip zero, which marks a free slot.
		pose.podId[free] = ++serial == 0 ? ++serial : serial;
		pose.anchorX[free] = hit.x;
		pose.anchorY[free] = hit.y;
		pose.anchorZ[free] = hit.z;
		// Set by the ray that produced this hit.
		pose.anchorNx[free] = hitNormalX;
		pose.anchorNy[free] = hitNormalY;
		pose.anchorNz[free] = hitNormalZ;
		pose.out[free] = 0.0F;
		pose.pull[free] = 0.0F;
		pose.holding[free] = false;
		pose.voxels[free] = moving ? (int) range(80.0F, 200.0F) : (int) range(40.0F, 90.0F);
		pose.thickness[free] = range(0.06F, 0.12F);

		phase[free] = Phase.SHOOT;
		// At speed 4, a 1.2-block throw takes 1.2 / (8.8..13.6), about 0.09..0.14 s.
		double distance = hit.distanceTo(core);

		// A moving throw flies faster the faster the swarm goes.
		shootTime[free] = moving
				? (float) distance / (range(2.2F, 3.4F) * Math.max(speed, 2.0F))
				: range(0.25F, 0.45F);
		// The pod lets go once the core is 0.4..0.9 farther away than at the throw.
		stretch[free] = (float) distance + range(0.4F, 0.9F);
		retractTime[free] = moving ? range(0.1F, 0.22F) : range(0.3F, 0.5F);
		holdLeft[free] = range(0.4F, 1.3F);
		letGoBehind[free] = range(0.15F, 0.7F);
	}

	/**
	 * Cast for a hold: along the aim, then down onto the point ahead, then
	 * back underneath toward the core.
	 */
	private Vec3 findHold(Level level, Entity entity, Vec3 core, Vec3 aim, Vec3 n, float reach) {
		Vec3 ahead = core.add(aim.scale(reach));
		// Starts 0.4 above the surface and ends a little below its plane, so a flat floor ahead
		// still gets hit.
		Vec3 hit = ray(level, entity, core.add(n.scale(0.4)), ahead.subtract(n.scale(range(0.1F, 0.25F))));
		if (hit != null) {
			return hit;
		}

		hit = ray(level, entity, ahead.add(n.scale(0.3)), ahead.subtract(n.scale(1.4)));
		if (hit != null) {
			return hit;
		}

		Vec3 under = ahead.subtract(n.scale(0.5));
		// Null if all three casts miss.
		return ray(level, entity, under, core.subtract(n.scale(0.5)));
	}

	private Vec3 ray(Level level, Entity entity, Vec3 from, Vec3 to) {
		BlockHitResult hit = level.clip(new ClipContext(from, to,
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
		// A miss yields no hold; the casts use block colliders and ignore fluids.
		if (hit.getType() != HitResult.Type.BLOCK) {
			return null;
		}

		Direction face = hit.getDirection();
		hitNormalX = face.getStepX();
		hitNormalY = face.getStepY();
		hitNormalZ = face.getStepZ();
		// Nudged 0.02 off the face so the anchor sits just outside the block.
		return hit.getLocation().add(face.getStepX() * 0.02,
				face.getStepY() * 0.02, face.getStepZ() * 0.02);
	}

	private void end(int p) {
		// Phase and timings stay stale; throwPod rewrites them before the slot is reused.
		pose.podId[p] = 0;
		pose.out[p] = 0.0F;
		pose.pull[p] = 0.0F;
		pose.holding[p] = false;
	}

	private float range(float a, float b) {
		return a + (b - a) * random.nextFloat();
	}

	// --- Facing (moving / standing / rest) ---

	private void face(float nx, float ny, float nz, float yaw, float speed, float dt) {
		float gx;
		float gy;
		float gz;
		// This threshold, 0.5, is lower than the pods' 0.6 for moving.
		if (speed > 0.5F) {
			// The head looks where it is going.
			gx = frame[6];
			gy = frame[7];
			gz = frame[8];
		} else if (ny > 0.7F || fresh) {
			// On a floor, or on the first frame: face the rest yaw.
			gx = -Mth.sin(yaw);
			gy = 0.0F;
			gz = Mth.cos(yaw);
		} else {
			// Standing still on a wall or ceiling, keep the current facing.
			gx = headX;
			gy = headY;
			gz = headZ;
		}

		// A fresh update snaps straight to the goal.
		float ease = fresh ? 1.0F : 1.0F - (float) Math.exp(-dt * 12.0F);
		float x = headX + (gx - headX) * ease;
		float y = headY + (gy - headY) * ease;
		float z = headZ + (gz - headZ) * ease;

		// Remove the normal component so the facing stays tangent to the surface.
		float dot = x * nx + y * ny + z * nz;
		x -= nx * dot;
		y -= ny * dot;
		z -= nz * dot;

		float len = Mth.sqrt(x * x + y * y + z * z);
		// Degenerate when the goal runs along the normal; the path's forward is then used as is.
		if (len < 0.001F) {
			x = frame[6];
			y = frame[7];
			z = frame[8];
			len = 1.0F;
		}
		headX = x / len;
		headY = y / len;
		headZ = z / len;
	}
}
