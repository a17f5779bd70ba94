// Stand-in for the host class net.minecraft.client.player.ClientInput: not rebuilt; only what the mod calls.
package net.minecraft.client.player;

import net.minecraft.world.phys.Vec2;

public class ClientInput {
    // x is the sideways impulse, y the forward one.
    protected Vec2 moveVector = Vec2.ZERO;

    public boolean hasForwardImpulse() {
        return moveVector.y > 1.0E-5F;
    }
}
