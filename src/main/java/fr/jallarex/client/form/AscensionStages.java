package fr.jallarex.client.form;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Pose;

/**
 * Client stage machine for the ascension sequence. Starts when an elytra is put on,
 * tracks the sequence age over its 9 s life and eases darkness, clouds, beam, lift,
 * halo and wing stages from it.
 */
public final class AscensionStages {

	private float age = -1F;
	private float fade = 1F;
	private float hover;
	private boolean wore, known, cut;
	private double centerX, centerY, centerZ;

	public void update(AbstractClientPlayer player, boolean swarmOn, boolean bodyFree, boolean settled, float dt, double anchorX, double anchorY, double anchorZ) {
		boolean wears = WingStages.wearsElytra(player);
		// The first call only records the current state, so an elytra already worn does not count
		// as being put on.
		if (!known) { wore = wears; known = true; }
		boolean don = wears && !wore;
		wore = wears;
		// While inactive, only the start is checked; age does not advance on the start frame.
		if (age < 0F) {
			if (don && swarmOn && bodyFree && settled && canStart(player)) {
				age = 0F;
				fade = 1F;
				hover = 0F;
				cut = false;
				centerX = anchorX;
				centerY = anchorY;
				centerZ = anchorZ;
			}
			return;
		}
		age += dt;
		hover += dt;
		// A cut sticks until the end and fades out over 0.6 s.
		if (!cut && (!wears || !swarmOn || !bodyFree || actedOn(player, anchorX, anchorZ))) cut = true;
		if (cut) fade = Math.max(0F, fade - dt / 0.6F);
		if (age >= 9.0F || fade <= 0F) age = -1F;
	}

	private boolean actedOn(AbstractClientPlayer player, double ax, double az) {
		double dx = ax - centerX, dz = az - centerZ;
		// 0.09 is 0.3 blocks squared of horizontal drift; swings in the first 0.5 s are ignored.
		return dx * dx + dz * dz > 0.09F || !player.onGround() || player.isCrouching()
				|| (player.isSwinging() && age > 0.5F);
	}

	/** Cuts a running sequence so it fades out. */
	public void interrupt() {
		if (age >= 0F) cut = true;
	}

	private static boolean canStart(AbstractClientPlayer player) {
		return player.onGround() && !player.isInWater() && !player.isPassenger()
				&& player.getPose() == Pose.STANDING && !player.isFallFlying() && !player.isSpectator();
	}

	public boolean active() { return age >= 0F; }

	/** True while the sequence runs uncut and is younger than 7.8 s. */
	public boolean holdsPlayer() { return age >= 0F && !cut && age < 7.8F; }

	public float age() { return age; }
	public double centerX() { return centerX; }
	public double centerY() { return centerY; }
	public double centerZ() { return centerZ; }

	/** Eases in over [in0, in1], out over [cut0, cut1], scaled by the fade. */
	private float envelope(float in0, float in1, float cut0, float cut1) {
		if (age < 0F) return 0F;
		// This needs in1 > in0 and cut1 > cut0, or the divide gives a non-finite value.
		float into = smooth(Mth.clamp((age - in0) / (in1 - in0), 0F, 1F));
		float out = 1F - smooth(Mth.clamp((age - cut0) / (cut1 - cut0), 0F, 1F));
		return into * out * fade;
	}

	public float darkness() { return envelope(0F, 1.6F, 6.8F, 9.0F); }
	public float clouds() { return envelope(0F, 2.0F, 6.6F, 9.0F); }
	public float holeOpen() { return envelope(1.5F, 2.8F, 6.3F, 7.9F); }
	public float beam() { return envelope(1.9F, 2.8F, 6.4F, 7.9F); }

	/** Eases from 0 to 1 between 1.9 s and 2.8 s. */
	public float beamReach() {
		if (age < 0F) return 0F;
		return smooth(Mth.clamp((age - 1.9F) / (2.8F - 1.9F), 0F, 1F));
	}

	/** Height offset: rises, bobs slightly while raised, then settles back down; scaled by the fade. */
	public float lift() {
		if (age < 0F) return 0F;
		float rise = smoother(Mth.clamp((age - 2.6F) / (4.8F - 2.6F), 0F, 1F));
		float falling = smoother(Mth.clamp((age - 6.2F) / (7.8F - 6.2F), 0F, 1F));
		float raised = rise * (1F - falling);
		// The bob has 0.06 amplitude on the separate hover timer; fully raised and uncut, the
		// height peaks near 2.66.
		return (2.6F * raised + (0.06F * Mth.sin(hover * 1.6F)) * raised) * fade;
	}

	public float halo() { return envelope(3.2F, 4.6F, 7.6F, 8.6F); }
	public float haloAge() { return age - 3.2F; }

	/** Eases from 0 to 1 between 4.4 s and 6.0 s; 1 when inactive or cut. */
	public float wingAllowance() {
		if (age < 0F || cut) return 1F;
		return smooth(Mth.clamp((age - 4.4F) / (6.0F - 4.4F), 0F, 1F));
	}

	/** Eases from 0 to 1 between 4.4 s and 5.2 s; 1 when inactive or cut. */
	public float elytraScale() {
		if (age < 0F || cut) return 1F;
		return smooth(Mth.clamp((age - 4.4F) / 0.8F, 0F, 1F));
	}

	/** 1 between 4.4 s and 7.8 s while uncut, otherwise -1. */
	public float wingSpread() {
		if (age < 0F || cut || age < 4.4F) return -1F;
		return age < 7.8F ? 1F : -1F;
	}

	/** True on the frame the age crosses 5.9 s. */
	public boolean beatNow(float dt) { return age >= 0F && !cut && age >= 5.9F && age - dt < 5.9F; }

	/** Hides the arms at the start of the sequence and brings them back after 7.8 s. */
	public float armVisibility() {
		if (age < 0F) return 1F;
		float hidden = smooth(Mth.clamp(age / 0.4F, 0F, 1F)) * (1F - smooth(Mth.clamp((age - 7.8F) / 0.5F, 0F, 1F)));
		return 1F - hidden * fade;
	}

	private static float smooth(float t) { return t * t * (3F - 2F * t); }
	private static float smoother(float t) { return t * t * t * (t * (t * 6F - 15F) + 10F); }
}
