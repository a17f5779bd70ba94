/*
 * Holds a forced player size and turns it into a box in the world. The two static helpers read
 * vanilla dimensions in the same units, blocks.
 */
package fr.jallarex.power;

import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A collision box forced on a player: its width, height and eye height, in blocks.
 */
public record Hitbox(float width, float height, float eyeHeight) {

    /** The box standing at {@code feet}: centred on x/z, from the feet up by the height. */
    public AABB box(Vec3 feet) {
        double half = width / 2.0;
        // With width 0.6 and height 1.8 and feet at (10, 64, 5), the box runs from (9.7, 64, 4.7)
        // to (10.3, 65.8, 5.3). The eye height plays no part in the box.
        return new AABB(feet.x - half, feet.y, feet.z - half, feet.x + half, feet.y + height, feet.z + half);
    }

    /** The width of vanilla {@code dimensions}. */
    public static float width(EntityDimensions dimensions) {
        return dimensions.width();
    }

    /** The height of vanilla {@code dimensions}. */
    public static float height(EntityDimensions dimensions) {
        return dimensions.height();
    }
}
