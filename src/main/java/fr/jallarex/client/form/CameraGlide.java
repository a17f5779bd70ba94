package fr.jallarex.client.form;

import net.minecraft.world.phys.Vec3;

/**
 * A camera glide along {@code way}; {@code share} is the part of it that
 * lies behind the eyes.
 */
public record CameraGlide(Vec3 way, float share) {

	/** Where the glide starts. */
	public Vec3 start(Vec3 eyes) {
		// With share 0.25, the glide starts a quarter of the way behind the eyes and ends three
		// quarters ahead.
		return eyes.subtract(way.scale(share));
	}

	/** Where the glide ends. */
	public Vec3 end(Vec3 eyes) {
		return eyes.add(way.scale(1.0F - share));
	}
}
