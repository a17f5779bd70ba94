package fr.jallarex.client.render;

import fr.jallarex.client.form.AscensionStages;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The one ascension sky to draw this frame: every candidate is offered, weighed by how present and how close it
 * is, and only the heaviest is kept.
 */
public final class HeavenScene {

	public double centerX;
	public double centerY;
	public double centerZ;
	public float darkness;
	public float clouds;
	public float hole;
	public float beam;
	public float beamReach;
	public float viewerDark;
	public double haloX;
	public double haloY;
	public double haloZ;
	public float halo;
	public float time;

	private boolean set;
	private float weight;

	public void clear() {
		set = false;
		weight = 0;
	}

	public boolean present() {
		return set;
	}

	public void offer(AscensionStages stages, double haloX, double haloY, double haloZ, Vec3 camera, float time) {
		if (!stages.active()) {
			return;
		}
		double dx = camera.x - stages.centerX();
		double dy = camera.y - stages.centerY();
		double dz = camera.z - stages.centerZ();
		float distance = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
		// Near is 1 within 40 blocks and falls to 0 at 110. At 75 blocks it is 0.5.
		float near = 1 - Mth.clamp((distance - 40) / 70, 0, 1);

		// weight: how present the mass is, scaled up the closer the camera is
		float clouds = stages.clouds();
		// The 0.25 floor lets a distant but strong sky still outweigh a weak nearby one.
		float w = Math.max(clouds, stages.beam()) * (0.25f + near);
		// Ties keep the earlier offer. Until clear(), each new offer must beat the weight already
		// kept.
		if (set && w <= weight) {
			return;
		}
		set = true;
		weight = w;
		this.centerX = stages.centerX();
		this.centerY = stages.centerY();
		this.centerZ = stages.centerZ();
		this.darkness = stages.darkness();
		this.clouds = clouds;
		this.hole = stages.holeOpen();
		this.beam = stages.beam();
		this.beamReach = stages.beamReach();
		// Smoothstep of near, so the darkening eases in and out at both ends.
		this.viewerDark = near * near * (3 - 2 * near);
		this.haloX = haloX;
		this.haloY = haloY;
		this.haloZ = haloZ;
		this.halo = stages.halo();
		this.time = time;
	}
}
