package fr.jallarex.client.form;

import fr.jallarex.client.disguise.SeeThrough;
import fr.jallarex.client.swarm.BodyFrame;
import fr.jallarex.client.swarm.Swarm;
import fr.jallarex.network.Passage;
import fr.jallarex.network.Transfer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Per-transfer state. The started serial makes each transfer begin once, and from/to exist only
 * while a transfer is wanted.
 */
final class TransferStages {
    private static final float HAND_HEIGHT = 0.75f, HAND_SIDE = 0.37f;

    /**
     * -1 means no transfer has been started.
     */
    private int started = -1;
    private @Nullable Vec3 from, to;
    private boolean squeeze;
    private final float[] arc = new float[3];
    /**
     * Starts far in the past so the shadow is full size before any transfer has ended.
     */
    private float transferEnd = -100;

    /** True once the transfer with this serial has been started. */
    boolean started(int serial) {
        return started == serial;
    }

    /**
     * Reconciles the wanted transfer with the swarm's flight: no transfer cancels any
     * flight in progress; a new transfer (when allowed to start) begins either a squeeze
     * through a passage ({@link Swarm#beginSqueeze}) or a flight from the main hand
     * ({@link Swarm#beginFlight}).
     */
    void update(
            @Nullable Transfer want,
            Swarm swarm,
            BodyFrame body,
            AbstractClientPlayer player,
            double anchorX,
            double anchorY,
            double anchorZ,
            float time,
            boolean canStart
    ) {
        if (want == null) {
            // No transfer: end any flight and reset.
            if (swarm.flying()) swarm.cancelFlight(time);
            started = -1;
            // A non-null from means a transfer was active until now, so the regrowth is timed from
            // this moment.
            if (from != null) transferEnd = time; // a transfer just ended: the shadow swells back
            from = to = null;
            squeeze = false;
            return;
        }
        // A serial starts only once. When canStart is false, started stays unchanged and a later
        // call with the same serial starts it.
        if (want.serial() == started || !canStart) return;
        started = want.serial();

        from = new Vec3(anchorX, anchorY, anchorZ);
        to = want.pos();
        squeeze = want.passage() != null;
        if (squeeze) {
            startSqueeze(want, want.passage(), swarm, body, player, anchorX, anchorY, anchorZ, time);
            return;
        }

        // The flight leaves from the main hand: offset sideways from the body's facing
        // by the arm's side, at hand height.
        float yaw = player.yBodyRot * Mth.DEG_TO_RAD;
        float side = player.getMainArm() == HumanoidArm.RIGHT ? HAND_SIDE : -HAND_SIDE;
        // For yaw 0 with the right arm this gives (-0.37, 0), the body's right side.
        float hx = -Mth.cos(yaw) * side, hz = -Mth.sin(yaw) * side;
        swarm.beginFlight(body, time, (float)(want.x() - anchorX), (float)(want.y() - anchorY),
                (float)(want.z() - anchorZ), hx, HAND_HEIGHT, hz);
    }

    /** The camera's offset from the feet along the current glide, or null when not gliding. */
    @Nullable Vec3 cameraShift(Swarm swarm, float time, Vec3 feet) {
        float glide = swarm.cameraGlide(time);
        if (from == null || to == null || glide < 0.0f) return null;
        swarm.cameraArc(glide, arc);
        // The point at fraction glide along from→to, plus the arc, taken relative to the feet.
        // With from (0,0,0), to (10,0,0), glide 0.5, no arc and feet at from, the shift is
        // (5,0,0).
        return to.subtract(from).scale(glide).add(arc[0], arc[1], arc[2]).subtract(feet.subtract(from));
    }

    /** The squeeze's travel and glide progress; null unless a squeeze is gliding. */
    @Nullable CameraGlide cameraGlide(Swarm swarm, float time) {
        float glide = swarm.cameraGlide(time);
        if (!squeeze || from == null || to == null || glide < 0.0f) return null;
        return new CameraGlide(to.subtract(from), glide);
    }

    /**
     * The shadow's size: during a transfer it shrinks as the glide progresses; after a
     * transfer ends it grows back over 0.3 seconds.
     */
    float shadowScale(Swarm swarm, float time) {
        if (from != null) {
            float glide = swarm.cameraGlide(time);
            // While a transfer is still wanted but not gliding, the shadow is fully shrunk.
            return glide >= 0 ? 1.0f - glide : 0.0f;
        }
        // Regrowth over 0.3 s. At 0.15 s back is 0.5 and the scale is 0.5; before the end time
        // back clamps to 0.
        float back = (time - transferEnd) / 0.3f;
        if (back >= 1.0f) return 1.0f;
        back = Math.max(0.0f, back);
        return back * back * (3.0f - 2.0f * back); // smoothstep
    }

    /**
     * Starts a squeeze through a passage: the open holes in the passage's layer are found
     * with {@link SeeThrough#holes}, placed midway between the body's front face and the
     * far side of the layer, and handed to {@link Swarm#beginSqueeze} relative to the anchor.
     * Without any holes the passage point itself is used.
     */
    private static void startSqueeze(
            Transfer want,
            Passage through,
            Swarm swarm,
            BodyFrame body,
            AbstractClientPlayer player,
            double anchorX,
            double anchorY,
            double anchorZ,
            float time
    ) {
        Direction.Axis axis = through.dir().getAxis();
        // Block index of the passage's layer along its axis.
        int layer = Mth.floor(axis.choose(through.x(), through.y(), through.z()));
        AABB box = player.getBoundingBox();
        float[] holes = SeeThrough.holes(((ClientLevel) player.level()), axis, layer, box, 0.45);

        float depth;
        if (holes != null && holes.length > 0) {
            int sign = through.dir().getAxisDirection().getStep();
            double front = sign > 0
                    ? axis.choose(box.maxX, box.maxY, box.maxZ)
                    : axis.choose(box.minX, box.minY, box.minZ);
            // The far face of the layer in the direction of travel.
            double end = sign > 0 ? layer + 1.0 : layer;
            // For example, sign +1 with front 4.3 and layer 5 gives end 6, middle 5.15 and depth
            // 0.85.
            float middle = (float)((front + end) * 0.5);
            depth = (float)Math.abs(end - front) * 0.5f;
            // Holes are x,y,z triples. For the X axis the x slot is replaced; for any other axis
            // it is the z slot.
            int along = axis == Direction.Axis.X ? 0 : 2;
            for (int h = along; h < holes.length; h += 3) holes[h] = middle;
            // Moves the holes to anchor-relative coordinates. The loop needs the length to be a
            // multiple of 3.
            for (int h = 0; h < holes.length; h += 3) {
                holes[h] -= (float)anchorX;
                holes[h + 1] -= (float)anchorY;
                holes[h + 2] -= (float)anchorZ;
            }
            swarm.beginSqueeze(body, time, (float)(want.x() - anchorX), (float)(want.y() - anchorY), (float)(want.z() - anchorZ),
                    holes, through.dir().getStepX(), through.dir().getStepZ(), depth);
            return;
        }
        // No holes found: squeeze through the passage point itself.
        holes = new float[]{(float)through.x(), (float)through.y(), (float)through.z()};
        // Without holes, the depth comes from the passage itself.
        depth = through.depth();
        for (int h = 0; h < holes.length; h += 3) {
            holes[h] -= (float)anchorX;
            holes[h + 1] -= (float)anchorY;
            holes[h + 2] -= (float)anchorZ;
        }
        swarm.beginSqueeze(body, time, (float)(want.x() - anchorX), (float)(want.y() - anchorY), (float)(want.z() - anchorZ),
                holes, through.dir().getStepX(), through.dir().getStepZ(), depth);
    }
}
