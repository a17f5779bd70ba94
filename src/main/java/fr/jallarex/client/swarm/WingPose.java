/*
 * Public mutable fields: a wing root, right, up and back axes, and pose amounts.
 */
package fr.jallarex.client.swarm;

public final class WingPose {
    public float rootX, rootY, rootZ, rightX, rightY, rightZ,
                 upX, upY, upZ, backX, backY, backZ, spread, flap, bank,
                 fingers, tuck, flare, waveFront, wave, gliding;
}
