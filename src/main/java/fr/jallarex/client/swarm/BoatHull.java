/*
 * Keeps a swarm of voxels riding a boat while the motion reports water, weighting every effect by
 * each voxel's waterShare. follow must run each step before target and keepAfloat. It creates the
 * BoatLayout lazily, reassigns seats when the boat comes on, and carries the voxels along by the
 * change in yaw, base height and paddle phase since the last step. target then gives each seat
 * with a small rock, and keepAfloat stops fully boarded voxels from sinking below their seat.
 */
package fr.jallarex.client.swarm;

import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

final class BoatHull {
	private final int size;
	private @Nullable BoatLayout layout;
	private boolean on;
	private float yaw;
	private float waterY;
	private float rowPhase;
	private float base;
	private final float[] place = new float[3];
	private final float[] placeBefore = new float[3];

	BoatHull(int size) {
		this.size = size;
	}

	boolean active() {
		return on;
	}

	float yaw() {
		return yaw;
	}

	boolean onPaddle(int k) {
		return layout != null && layout.onPaddle(k);
	}

	float spacing() {
		return layout != null ? layout.spacing : 0.06F;
	}

	float floor(int k) {
		// Without a layout the floor lies far below any voxel, so keepAfloat never clamps.
		if (layout == null) return -1.0E9F;
		// Uses the phase stored by the last follow, not the motion's current one.
		layout.place(k, rowPhase, place);
		return waterY - 0.08F + place[1] - 0.015F - 0.030000001F;
	}

	/**
	 * Deltas compare against the state stored at the end of the previous call, so none apply on
	 * the first water step. Wrapping through degrees takes the short way round: a yaw going from
	 * 3.1 to -3.1 rad turns by about 0.08 rad, not -6.2.
	 */
	void follow(Swarm s, BodyFrame body, Swarm.Motion m) {
		if (m.water > 0.0F) {
			if (layout == null) layout = new BoatLayout(size);
			if (!on) layout.assign(body, m.boatYaw);
		}
		// Carry the boat's turn, lift and paddle stroke over to the voxels riding it.
		float turn = on ? Mth.wrapDegrees((m.boatYaw - yaw) * Mth.RAD_TO_DEG) * Mth.DEG_TO_RAD : 0.0F;
		if (turn != 0.0F) {
			for (int k = 0; k < size; k++) {
				// Half-boarded voxels turn half as far; velocities turn with positions so they
				// keep their heading relative to the boat.
				float a = turn * s.waterShare[k];
				if (a == 0.0F) continue;
				float sin = Mth.sin(a), cos = Mth.cos(a);
				float x = s.px[k], z = s.pz[k];
				s.px[k] = x * cos - z * sin;
				s.pz[k] = x * sin + z * cos;
				x = s.vx[k];
				z = s.vz[k];
				s.vx[k] = x * cos - z * sin;
				s.vz[k] = x * sin + z * cos;
			}
		}
		float lift = on ? m.boatBase - base : 0.0F;
		if (lift != 0.0F) for (int k = 0; k < size; k++) s.py[k] += lift * s.waterShare[k];
		// Paddle voxels move by the gap between their place at the old and new phase, mapped from
		// forward and side into x and z by the boat yaw, as target does.
		if (on && m.rowPhase != rowPhase) {
			float sin = Mth.sin(m.boatYaw), cos = Mth.cos(m.boatYaw);
			for (int k = 0; k < size; k++) {
				if (s.waterShare[k] <= 0.0F || !layout.onPaddle(k)) continue;
				layout.place(k, rowPhase, placeBefore);
				layout.place(k, m.rowPhase, place);
				float df = (place[0] - placeBefore[0]) * s.waterShare[k];
				float dy = (place[1] - placeBefore[1]) * s.waterShare[k];
				float ds = (place[2] - placeBefore[2]) * s.waterShare[k];
				s.px[k] += -df * sin + ds * cos;
				s.py[k] += dy;
				s.pz[k] += df * cos + ds * sin;
			}
		}
		// Stored last because they are the baseline for the next step's deltas.
		on = m.water > 0.0F;
		yaw = m.boatYaw;
		rowPhase = m.rowPhase;
		waterY = m.waterY;
		base = m.boatBase;
	}

	float target(Swarm s, int k, Swarm.Motion m, float[] out) {
		if (m.water <= 0.0F || layout == null) return 0.0F;
		// Voxels with a larger r1 board later: water 0.5 with r1 0.5 gives 0.8 - 0.3 = 0.5, and
		// water 1 gives full weight for any r1 up to 1.
		float onBoat = Swarm.smooth(Mth.clamp(m.water * 1.6F - s.r1[k] * 0.6F, 0.0F, 1.0F));
		if (onBoat <= 0.0F) return 0.0F;
		layout.place(k, m.rowPhase, place);
		float lf = place[0], ls = place[2];
		float sin = Mth.sin(m.boatYaw), cos = Mth.cos(m.boatYaw);
		float rock = 0.025F * (ls * Mth.sin(m.time * 1.7F) + 0.5F * lf * Mth.sin(m.time * 1.1F + 1.0F));
		out[0] = -lf * sin + ls * cos;
		out[1] = m.boatBase + place[1] + rock + 0.015F * Mth.sin(m.time * 2.1F);
		out[2] = lf * cos + ls * sin;
		return onBoat;
	}

	void keepAfloat(Swarm s, int k) {
		if (s.waterShare[k] < 0.99F) return;
		float floor = floor(k);
		if (s.py[k] < floor) {
			s.py[k] = floor;
			if (s.vy[k] < 0.0F) s.vy[k] = 0.0F;
		}
	}
}
