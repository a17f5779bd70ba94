// Stand-in for the host class net.minecraft.world.InteractionHand: not rebuilt; only what the mod calls.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND
}
