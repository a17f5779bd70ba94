package fr.jallarex.client.form;

import fr.jallarex.client.swarm.BoatLayout;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

/**
 * Oar animation for a boat ride: advances the stroke phase and splashes at
 * each stroke. Decorative - nothing here touches the boat's physics.
 */
final class BoatRowing {

	/**
	 * The phase at which a stroke hits the water and splashes.
	 */
	private static final float STROKE = (float) Math.PI / 4.0F;

	private final RandomSource random = RandomSource.create();
	private final float[] blade = new float[3];
	private float phase;

	/** The current stroke phase, radians. */
	float phase() {
		return phase;
	}

	/**
	 * @param rowing     how engaged the swarm is with the boat, 0..1
	 * @param speed      player speed - drives the stroke rate
	 * @param surfaceY   the water surface, or {@code NaN} to rule out splashes
	 */
	void update(AbstractClientPlayer player, float rowing, float speed, float dt,
				double x, double surfaceY, double z, float yaw) {
		if (rowing > 0.0F && speed > 0.5F) {
			// The phase before the step, kept to detect crossing STROKE. 7.85 rad/s is about 1.25
			// cycles per second, reached at speed 4.3 and above.
			float before = phase;
			// Stroke rate rises with speed up to a cap.
			phase += dt * 7.85F * Math.min(1.0F, speed / 4.3F);

			// Splash once per cycle, as the phase crosses the stroke angle.
			if (rowing >= 0.99F && before <= STROKE && phase > STROKE && !Double.isNaN(surfaceY)) {
				stroke(player.level(), x, surfaceY, z, yaw);
			}

			// Keeps the phase in [0, 2π); one subtraction is enough while a step stays under a
			// full turn.
			if (phase >= Mth.TWO_PI) {
				phase -= Mth.TWO_PI;
			}

		} else if (phase > 0.0F) {
			// Not rowing: finish the cycle at half rate, then rest at zero.
			phase = Math.min(Mth.TWO_PI, phase + dt * 7.85F * 0.5F);
			// 2π and 0 are the same pose, so the oars rest at zero.
			if (phase >= Mth.TWO_PI) {
				phase = 0.0F;
			}
		}
	}

	private void stroke(Level level, double x, double surfaceY, double z, float yaw) {
		float sin = Mth.sin(yaw);
		float cos = Mth.cos(yaw);
		// Side 0 and side 1 are the two oars.
		for (int side = 0; side < 2; side++) {
			BoatLayout.bladeCenter(side == 1, STROKE, blade);
			// Rotates the blade's local x/z offset by the yaw into world coordinates.
			double bx = x - blade[0] * sin + blade[2] * cos;
			double bz = z + blade[0] * cos + blade[2] * sin;

			level.playLocalSound(bx, surfaceY, bz, SoundEvents.BOAT_PADDLE_WATER,
					SoundSource.PLAYERS, 1.0F, 0.8F + 0.4F * random.nextFloat(), false);

			// Six drops around each blade, just above the surface.
			for (int i = 0; i < 6; i++) {
				level.addParticle(ParticleTypes.SPLASH,
						bx + (random.nextFloat() - 0.5F) * 0.3F, surfaceY + 0.05,
						bz + (random.nextFloat() - 0.5F) * 0.3F,
						(random.nextFloat() - 0.5F) * 0.1F, 0.15F + 0.1F * random.nextFloat(),
						(random.nextFloat() - 0.5F) * 0.1F);
			}
		}
	}
}
