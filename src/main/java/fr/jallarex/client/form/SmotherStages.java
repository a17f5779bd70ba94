package fr.jallarex.client.form;

import fr.jallarex.client.swarm.BodyCapture;
import fr.jallarex.client.swarm.BodyFrame;
import fr.jallarex.client.swarm.RawQuads;
import fr.jallarex.client.swarm.Swarm;
import fr.jallarex.power.SwarmSmother;

import net.minecraft.client.player.AbstractClientPlayer;

/**
 * The smothered creature as the swarm sees it: its captured body, its position relative to the player,
 * how far the smother has taken hold, and how tight the squeeze is.
 */
final class SmotherStages {
    private final BodyCapture capture = new BodyCapture();
    private final RawQuads raw = new RawQuads();
    private final BodyFrame frame = new BodyFrame();
    /**
     * -1 while no creature is held.
     */
    private int targetId = -1;
    /** Bumps when the target or its captured layout changes. */
    private int layout;
    private boolean hasFrame;
    /** 0 released, 1 fully smothering. Eased over 0.6 seconds. */
    private float blend;
    /** Whether the blend was last moving toward 1. */
    private boolean forming;
    /** Clock time the current target was first held. */
    private float start;
    /** How tight the squeeze is, 0 to 1. */
    private float squeeze;
    /** The target's position, and its offset from the player's anchor. */
    private double mobX, mobY, mobZ;
    private float offsetX, offsetY, offsetZ;

    void update(AbstractClientPlayer player, float partialTick, float dt, float time,
                double anchorX, double anchorY, double anchorZ) {
        var target = SwarmSmother.target(player);
        if (target != null) {
            // A change of id bumps layout and clears the frame, so the swarm never reuses the old
            // creature's shape.
            if (target.getId() != targetId) {
                // A different creature is being held: start over.
                targetId = target.getId();
                layout++;
                hasFrame = false;
                start = time;
            }
            // On a failed capture, the previous frame and hasFrame are kept.
            if (capture.captureEntity(target, partialTick, raw)) {
                if (frame.update(raw)) layout++;
                hasFrame = frame.count > 0;
            }
            // Updated only while held. After release, the last known position stays, so the blend
            // can ease out around where the creature was.
            var feet = target.getPosition(partialTick);
            mobX = feet.x;
            mobY = feet.y;
            mobZ = feet.z;
        }

        // Always relative to the current anchor, so the offset follows the player as it moves.
        offsetX = (float) (mobX - anchorX);
        offsetY = (float) (mobY - anchorY);
        offsetZ = (float) (mobZ - anchorZ);

        // Without a captured frame there is nothing to smother around, so the blend stays down.
        float goal = target != null && hasFrame ? 1f : 0f;
        // Updated only while the blend is still moving. Once it settles, the last direction is
        // kept.
        if (goal != blend) forming = goal > blend;
        // Capped at dt / 0.6, so a full hold or release takes 0.6 seconds.
        blend += net.minecraft.util.Mth.clamp(goal - blend, -dt / 0.6f, dt / 0.6f);
        // The squeeze follows the hold while a target is held and decays once it is released.
        squeeze = target != null ? squeezeAt(time - start) : squeeze * (1f - net.minecraft.util.Mth.clamp(dt * 6f, 0f, 1f));
        // Reset once fully released, so holding the same creature again starts over with a new
        // start time and layout.
        if (blend <= 0f && target == null) { targetId = -1; hasFrame = false; }
    }

    /**
     * How tight the squeeze is after {@code held} seconds: nothing at first, then a smooth pulse around
     * every multiple of the interval.
     */
    private static float squeezeAt(float held) {
        float interval = 2.0f;
        // Nothing for the first 1.5 seconds. Because the pulse is only 0.25 wide, the first one
        // actually starts at 1.75.
        if (held < interval - 0.5f) return 0f;
        float offset = held - Math.round(held / interval) * interval;
        float weight = net.minecraft.util.Mth.clamp(1f - Math.abs(offset) / 0.25f, 0f, 1f);
        // A smoothstep of the distance to the nearest multiple of 2. At 2.1 seconds the offset is
        // 0.1 and the weight 0.6, giving 0.648.
        return weight * weight * (3f - 2f * weight);
    }

    void fill(Swarm.Motion m, boolean reassembling) {
        // Zero while reassembling or without a captured frame, whatever the blend is.
        m.smother = reassembling || !hasFrame ? 0f : blend;
        m.smotherForming = forming;
        // Null when there is no frame, so the swarm never reads a stale or empty body.
        m.smotherFrame = hasFrame ? frame : null;
        m.smotherLayout = layout;
        m.smotherX = offsetX; m.smotherY = offsetY; m.smotherZ = offsetZ;
        m.smotherSqueeze = squeeze;
    }

    float blend() { return blend; }

    /** How tight the squeeze is, 0-1. */
    float squeeze() { return squeeze; }
}
