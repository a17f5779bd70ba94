package fr.jallarex.client.form;

import fr.jallarex.client.swarm.BlobPose;
import fr.jallarex.client.swarm.SurfacePath;
import fr.jallarex.client.swarm.Swarm;
import fr.jallarex.network.PowerState;
import fr.jallarex.power.SurfaceContact;
import fr.jallarex.power.WallClimb;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Climbing stages: the realised {@link SurfacePath} and the
 * {@link BlobPose} the crawling cloud follows along it.
 */
final class ClimbStages {

    /** Probe distance used when looking for the surface in contact. */
    private static final double PROBE_GAP = 0.08;


    /** Length of realised path the crawling cloud follows. */
    private static final float PATH_LENGTH = 0.5f;

    private final SurfacePath path = new SurfacePath(PATH_LENGTH);

    private final SurfaceContact.Patch patch = new SurfaceContact.Patch();

    private final BlobMotion motion = new BlobMotion();

    private @Nullable Direction face;

    private @Nullable BlobPose pose;

    private float blend;

    private float sink;

    private boolean forming;

    private float yaw;

    /** Advance blend, path and pose by {@code dt}, anchored at the given position. */
    void update(AbstractClientPlayer player, PowerState wanted, float partialTick, float dt,
                float time, double anchorX, double anchorY, double anchorZ, boolean teleported) {
        // Climbing needs the wanted state to climb and the player not to be a spectator; a
        // spectator never builds a path.
        boolean climbing = WallClimb.isClimbing(wanted) && !player.isSpectator();

        // A teleport drops the path and motion so the cloud does not crawl across the jump.
        if (teleported) {
            path.clear();
            motion.reset();
        }

        if (climbing) {
            // The player's box, moved to the anchor.
            AABB box = player.getBoundingBox().move(anchorX - player.getX(), anchorY - player.getY(), anchorZ - player.getZ());
            Direction found = SurfaceContact.find(player.level(), player, box, face, PROBE_GAP, patch);
            // When the probe misses, the last face stands in, but only for the sink goal; a missed
            // probe never updates face.
            Direction surface = found != null ? found : face;

            // How far the floor sits below the box, halved and clamped to 0.4;
            // eases back to zero when no floor is in range.
            float sinkGoal = 0;
            if (surface == Direction.UP) {
                double floor = SurfaceContact.floorWithin(player.level(), player, box, 2.1);
                if (!Double.isNaN(floor)) {
                    // Example: a floor 0.5 below the box gives 0.25; a floor 1.0 below or further
                    // hits the 0.4 cap.
                    sinkGoal = (float) Mth.clamp((box.minY - floor) * 0.5, 0.0, 0.4);
                }
            }
            // Exponential ease at rate 10 per second, independent of frame rate. At dt 0.05 it
            // closes 1 - e^-0.5, about 39% of the gap.
            sink += (sinkGoal - sink) * (1f - (float) Math.exp(-dt * 10f));

            if (found == Direction.UP) {
                // On a floor the waypoint is the footprint centre on the
                // contact plane, lowered by the sink.
                face = found;
                path.push((box.minX + box.maxX) * 0.5, patch.plane - sink, (box.minZ + box.maxZ) * 0.5, 0, 1, 0);
            } else if (found != null) {
                // Any other surface: the contact point with its outward direction.
                face = found;
                path.push(patch.x, patch.y, patch.z, found.getStepX(), found.getStepY(), found.getStepZ());
            } else if (face != null) {
                // Contact lost this tick: keep feeding the last face.
                double half = (box.maxX - box.minX) * 0.5;
                // The box centre moved half the box width against the face direction. On a floor
                // it is also lowered by the current sink.
                path.push((box.minX + box.maxX) * 0.5 - face.getStepX() * half,
                        (box.minY + box.maxY) * 0.5 - face.getStepY() * half - (face == Direction.UP ? sink : 0),
                        (box.minZ + box.maxZ) * 0.5 - face.getStepZ() * half,
                        face.getStepX(), face.getStepY(), face.getStepZ());
            }
        }

        // Climb blend ramps towards 1 while climbing with a path, towards 0
        // otherwise, over 0.7 s.
        float goal = climbing && !path.isEmpty() ? 1f : 0f;
        // forming records which way the blend last moved and keeps that value once the blend
        // reaches its goal.
        if (goal != blend) forming = goal > blend;
        // The step is capped at dt / 0.7. At dt 0.05 that is about 0.071 per frame, so a full ramp
        // takes 0.7 s.
        blend += Mth.clamp(goal - blend, -dt / 0.7f, dt / 0.7f);
        path.ease(dt, 120f);
        yaw = Mth.rotLerp(partialTick, player.yHeadRotO, player.yHeadRot) * Mth.DEG_TO_RAD;

        if (climbing && !path.isEmpty()) {
            // The pose only advances while climbing with a path; during the fade-out the last pose
            // stays as it was.
            pose = motion.update(player.level(), player, path, anchorX, anchorY, anchorZ, yaw, dt, time);
        }
        // Full reset waits until the blend has reached 0, so a fade-out never loses its path or
        // pose midway.
        if (blend <= 0f && !climbing) {
            path.clear();
            motion.reset();
            face = null;
            pose = null;
        }
    }

    /** Fill the climb fields of the shared motion snapshot. */
    void fill(Swarm.Motion m, boolean reassembling) {
        // Reassembling forces the climb weight to 0, but forming and the pose are still reported.
        m.climb = reassembling ? 0f : blend;
        m.climbForming = forming;
        m.blob = blend > 0 ? pose : null;
        m.climbYaw = yaw;
    }

    /** Current climb blend in [0, 1]. */
    float blend() {
        return blend;
    }

    /** The pose the crawling cloud followed this frame, or null when not climbing. */
    @Nullable BlobPose pose() {
        return pose;
    }
}
