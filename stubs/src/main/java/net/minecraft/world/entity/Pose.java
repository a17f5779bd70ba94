// Stand-in for the host class net.minecraft.world.entity.Pose: not rebuilt; only what the mod calls.
package net.minecraft.world.entity;

/**
 * Minecraft's Pose has more values, such as DYING and SPIN_ATTACK.
 */
public enum Pose {
    STANDING, FALL_FLYING, SLEEPING, SWIMMING, CROUCHING
}
