package fr.jallarex.client.power;

import fr.jallarex.power.SurfaceContact;
import fr.jallarex.power.WallClimb;

import net.minecraft.client.Options;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Moves the player along a surface read from the collision box.
 */
final class WallCrawler {

    /// Longest slice of the tick's movement swept at once.
    private static final double SUBSTEP = 0.1;
    /**
     * Cap on loop passes. Blocked passes that only change the wish or normal use no budget, so
     * without it the loop could keep turning forever.
     */
    private static final int MAX_SUBSTEPS = 24;
    /// How far beyond the carried face contact is measured, and how far the
    /// body is pulled back onto it.
    private static final double HOLD_GAP = 0.04;
    /// Reach of the surface search when grabbing.
    private static final double GRAB_GAP = 0.12;
    /// How far back along a candidate face the edge search looks for the
    /// block continuing.
    private static final double EDGE_PROBE = 0.12000000000000001;
    /// Reach of the floor search below the body while not gliding: a little
    /// over one block.
    private static final double GLIDE_HEIGHT = 1.05;
    /// Distance ahead, along the wish direction, at which the ground to be
    /// glided onto is tested.
    private static final double GLIDE_LOOK = 1.0;
    private static final double REGRIP_GAP = 0.3;
    /// Reach of the search for a new surface when the carried one is lost,
    /// and how far the body is moved onto it.
    private static final double BACK_ONTO = 0.3;
    /// Pitch, in degrees above the horizon, past which looking up on a wall
    /// means climbing.
    private static final float LOOK_UP = 10.0F;

    /**
     * Shrinking each tested box by this lets a box lying exactly against a block count as free, so
     * contact alone does not stop a move.
     */
    private static final double EPSILON = 1e-7;

    private boolean active;

    /** Surface currently carried, or null when none is held. */
    @Nullable
    private Direction normal;

    /**
     * Distance still allowed past the edge of a surface before contact with
     * the new one is required.
     */
    private double edgeGrace;

    /** Whether the body is gliding down onto ground below it; widens the
        floor search. */
    private boolean gliding;

    /** Reused by the surface contact searches. */
    private final SurfaceContact.Patch patch = new SurfaceContact.Patch();

    boolean active() {
        return active;
    }

    /** The carried surface as believed at the end of the last tick. */
    @Nullable
    Direction normal() {
        return normal;
    }

    /**
     * Any carried surface is dropped; the first tick then has to grab one again.
     */
    void start(final LocalPlayer player) {
        active = true;
        normal = null;
        gliding = false;
        edgeGrace = 0.0;
        // Flight would otherwise override the crawl.
        player.getAbilities().flying = false;
    }

    /** End the creep and hand movement back to the game. */
    void stop(final LocalPlayer player) {
        if (!active) {
            return;
        }
        active = false;
        normal = null;
        player.setNoGravity(false);
    }

    /**
     * Resets the state without touching the player.
     */
    void forget() {
        active = false;
        normal = null;
    }

    /**
     * Drive one tick of it: find a surface, move along it, and repair
     * the assumption about the carried surface against what the sweep
     * has actually measured.
     */
    void tick(final LocalPlayer player, final Options keys) {
        if (!active) {
            return;
        }

        final Level level = player.level();
        final AABB box = player.getBoundingBox();
        // Only while the box has the crawling height.
        if (Math.abs(box.maxY - box.minY - WallClimb.SIZE) > 0.001) {
            return;
        }

        // A surface is searched for only when none is carried.
        if (normal == null && !grab(player, level, box)) {
            // Nothing to hold: gravity applies.
            player.setNoGravity(false);
            return;
        }

        // Held to the surface: no gravity and no fall distance.
        player.setNoGravity(true);
        player.resetFallDistance();

        Vec3 n = unit(normal);
        // Movement keys, relative to the look direction.
        final float forward = (keys.keyUp.isDown() ? 1.0F : 0.0F) - (keys.keyDown.isDown() ? 1.0F : 0.0F);
        final float strafe = (keys.keyRight.isDown() ? 1.0F : 0.0F) - (keys.keyLeft.isDown() ? 1.0F : 0.0F);

        Vec3 wish = wish(player, n, forward, strafe);
        // Distance to cover this tick while a key is held.
        double budget = wish.lengthSqr() > 1e-6 ? 0.42F : 0.0D;
        AABB b = box;

        // Stops when the distance is used up, the passes run out, or the surface is let go.
        for (int i = 0; i < MAX_SUBSTEPS && budget > 1e-5 && normal != null; i++) {
            n = unit(normal);
            AABB before = b;
            double step = Math.min(budget, SUBSTEP);

            // On top of a surface: the floor ahead, or below, within reach.
            double ground = Double.NaN;
            if (normal == Direction.UP) {
                ground = glideFloor(level, player, b, wish, gliding);
            }

            // Follow the floor up or down, at most one unit of rise per unit of run.
            double ahead = step;
            if (!Double.isNaN(ground)) {
                // Example: ground 0.05 below and step 0.1 give slope -0.5, ahead 0.1/sqrt(1.25) =
                // 0.0894 and a rise of -0.0447, so the slanted path is still 0.1 long. A deeper
                // floor is clamped to 45 degrees.
                double slope = Mth.clamp((ground - b.minY) / step, -1.0, 1.0);
                ahead = step / Math.sqrt(1.0 + slope * slope);
                Vec3 rise = new Vec3(0.0, slope * ahead, 0.0);
                b = b.move(rise.scale(sweep(level, player, b, rise)));
                // Still above the floor after the rise means gliding, which widens the floor
                // search to 2.1.
                gliding = ground < b.minY - 0.001;
            } else {
                gliding = false;
            }

            Vec3 move = wish.scale(ahead);
            double done = sweep(level, player, b, move);
            b = b.move(move.scale(done));
            // Budget counts the full step even on a slope, but edge grace only counts the
            // horizontal part.
            budget -= step * done;
            edgeGrace -= ahead * done;

            if (done < 1.0) {
                // Blocked: step up along the normal first, then lift over the
                // obstacle, then turn onto it.
                Vec3 up = n.scale(0.2F);
                // The raised box must be free and still able to move a little ahead. This pass
                // uses no budget, so the next pass retries from the raised spot.
                if (free(level, player, b.move(up)) && free(level, player, b.move(up).move(wish.scale(Math.min(budget, 0.05) + 0.01)))) {
                    b = b.move(up);
                } else {
                    // Lifting over is tried only when standing on top of a surface.
                    final double lift = Double.isNaN(ground) ? Double.NaN : liftOver(level, player, b, wish);
                    if (!Double.isNaN(lift)) {
                        // Each lift rises at most one step, but at least 0.02, and the rise counts
                        // against the budget.
                        double rise = Math.min(lift, Math.max(step, 0.02));
                        b = b.move(0.0, rise, 0.0);
                        budget -= rise;
                    } else {
                        Direction meeting = blocking(level, player, b, wish, n);
                        if (meeting == null) {
                            // No side face blocks along the wish: keep only its dominant axis.
                            wish = dominantOnly(wish);
                        } else {
                            Vec3 turnedWish = wish(player, unit(meeting.getOpposite()), forward, strafe);
                            if (turnedWish.dot(n) < -0.3) {
                                // Turning onto the obstacle would reverse against
                                // the current surface: stop.
                                budget = 0.0;
                                break;
                            }
                            // Continue onto the obstacle's face.
                            wish = turnedWish;
                            normal = meeting.getOpposite();
                            // The obstacle's face is already touching, so no grace is needed.
                            edgeGrace = 0.0;
                        }
                    }
                }
            } else if (Double.isNaN(ground)) {
                // Fully moved along a surface: check that it still holds.
                if (edgeGrace > 0.0) {
                    // Within the grace distance: any contact ends it.
                    if (holds(level, player, b, normal)) {
                        edgeGrace = 0.0;
                    }
                } else if (!holds(level, player, b, normal)) {
                    // Surface lost: step down if something is just below.
                    Vec3 down = n.scale(-0.2F);
                    double drop = sweep(level, player, b, down);
                    if (drop < 1.0) {
                        b = b.move(down.scale(drop));
                    } else {
                        // Nothing below: wrap around the edge onto a face behind it.
                        Direction edge = edgeFace(level, player, b, wish, n);
                        if (edge == null) {
                            // No face to wrap onto: let go.
                            normal = null;
                            break;
                        }
                        Vec3 meeting = wish(player, unit(edge), forward, strafe);
                        if (meeting.dot(n) > 0.3) {
                            // Wrapping would turn back out: undo this substep and stop.
                            b = before;
                            budget = 0.0;
                            break;
                        }
                        wish = meeting;
                        normal = edge;
                        // Grace of the crawl box height may be travelled past the edge before the
                        // new face has to touch.
                        edgeGrace = WallClimb.SIZE;
                    }
                }
            }
        }

        // Idle on top of a surface: settle down onto the floor within reach.
        double floor = normal == Direction.UP ? SurfaceContact.floorWithin(level, player, b, gliding ? 2.1 : GLIDE_HEIGHT) : Double.NaN;
        // Settles only when no key is held and the floor lies more than 1e-4 below.
        if (!Double.isNaN(floor) && b.minY - floor > 1e-4 && wish.lengthSqr() < 1e-6) {
            // Drops at most 0.15 per tick.
            Vec3 down = new Vec3(0.0, Math.max(floor - b.minY, -0.15000000000000002), 0.0);
            b = b.move(down.scale(sweep(level, player, b, down)));
        }

        // Keep the body flush with the carried face, or look for another one
        // once contact is lost.
        if (normal != null && edgeGrace <= 0.0) {
            if (holds(level, player, b, normal)) {
                // Pulls the body back onto the face; the sweep stops it at contact.
                Vec3 toward = unit(normal).scale(-HOLD_GAP);
                b = b.move(toward.scale(sweep(level, player, b, toward)));
            } else if (Double.isNaN(floor)) {
                // Not standing over any floor: search for a nearby surface.
                normal = SurfaceContact.find(level, player, b, normal, BACK_ONTO, patch);
                if (normal != null) {
                    Vec3 toward = unit(normal).scale(-BACK_ONTO);
                    b = b.move(toward.scale(sweep(level, player, b, toward)));
                }
            }
        }

        // The whole tick's movement as one motion.
        player.setDeltaMovement(b.minX - box.minX, b.minY - box.minY, b.minZ - box.minZ);

        if (normal == null) {
            player.setNoGravity(false);
        }
    }

    /**
     * Movement direction for the keys along the surface with normal n.
     */
    private static Vec3 wish(final LocalPlayer player, final Vec3 n, final float forward, final float strafe) {
        // Example on a floor with yaw 0: heading (0,0,1) crossed with (0,1,0) gives (-1,0,0), so a
        // right strafe moves toward -x.
        final Vec3 heading = straightOn(player, n);
        final Vec3 wish = heading.scale(forward).add(heading.cross(n).scale(strafe));
        // Normalised, so a diagonal is no faster than one key; it is zero when the keys cancel.
        return wish.lengthSqr() > 1e-6 ? wish.normalize() : Vec3.ZERO;
    }

    /**
     * The direction meaning straight on along the surface.
     * <p>
     * On floors and ceilings it is the horizontal look. On walls the part
     * of the look going into or out of the wall becomes vertical: up when
     * looking toward the wall or upward, down otherwise.
     */
    static Vec3 straightOn(final LocalPlayer player, final Vec3 n) {
        final Vec3 look = lookHeading(player);
        // The normal is mostly vertical, so this is a floor or ceiling.
        if (Math.abs(n.y) > 0.5) {
            return look;
        }
        final double toward = look.dot(n);
        // A negative pitch looks up, so past -10 degrees the body climbs even when facing away
        // from the wall.
        final double vertical = toward < 0.0 || player.getXRot() < -LOOK_UP ? 1.0
                : -1.0;
        // With a horizontal unit look and a horizontal normal this has length 1. Example: n
        // (1,0,0) and look (-1,0,0) give (0,1,0), which is straight up.
        final Vec3 along = look.subtract(n.scale(toward)).add(0.0, vertical * Math.abs(toward), 0.0);
        return along.lengthSqr() > 1e-6 ? along.normalize() : new Vec3(0.0, vertical, 0.0);
    }

    /**
     * Searches for a surface to hold, starting from the floor.
     */
    private boolean grab(final LocalPlayer player, final Level level, final AABB box) {
        // The search starts from the upward face.
        normal = SurfaceContact.find(level, player, box, Direction.UP, GRAB_GAP, patch);
        if (normal != null) {
            edgeGrace = 0.0;
            return true;
        }
        return false;
    }

    /**
     * Floor within reach ahead of the body, or under it when nothing is ahead.
     */
    private static double glideFloor(final Level level, final Entity entity, final AABB box, final Vec3 wish, final boolean gliding) {
        final double reach = gliding ? 2.1 : GLIDE_HEIGHT;
        // The ahead probe sits one block along the wish. With no wish it tests the body's own
        // place.
        double ahead = SurfaceContact.floorWithin(level, entity, box.move(wish.scale(GLIDE_LOOK)), reach);
        return Double.isNaN(ahead) ? SurfaceContact.floorWithin(level, entity, box, reach) : ahead;
    }

    /**
     * Smallest rise that clears the obstacle ahead, or NaN if the space
     * above closes first or nothing clears within reach.
     */
    private static double liftOver(final Level level, final Entity entity, final AABB box, final Vec3 wish) {
        // Tries rises 0.05 apart up to 1.05, 21 in all. The small extra on the bound absorbs
        // rounding in the repeated additions.
        for (double h = 0.05; h <= 1.050001; h += 0.05) {
            final AABB raised = box.move(0.0, h, 0.0);
            if (!free(level, entity, raised)) {
                return Double.NaN;
            }
            if (free(level, entity, raised.move(wish.scale(0.02)))) {
                return h;
            }
        }
        return Double.NaN;
    }

    /** Whether the given face is still in contact within the hold gap. */
    private boolean holds(final Level level, final LocalPlayer player, final AABB box, final Direction face) {
        return SurfaceContact.measure(level, player, box, face, HOLD_GAP, patch) > SurfaceContact.MIN_AREA;
    }

    /** The side face the wish pushes into most, among those that are blocked. */
    @Nullable
    private static Direction blocking(final Level level, final Entity entity, final AABB box, final Vec3 wish, final Vec3 n) {
        Direction best = null;
        // Directions must push along the wish by more than 0.001. Ties keep the first blocked
        // direction found, since replacing needs a strictly larger share.
        double share = 0.001;
        for (final Direction direction : Direction.values()) {
            final Vec3 d = unit(direction);
            final double along = d.dot(wish);
            // Faces parallel to the carried normal are not side faces.
            if (along <= share || Math.abs(d.dot(n)) > 0.5) {
                continue;
            }
            if (!free(level, entity, box.move(d.scale(0.01)))) {
                best = direction;
                share = along;
            }
        }
        return best;
    }

    /** The side face to wrap onto past an edge: one with solid ground behind
        and below it. */
    @Nullable
    private static Direction edgeFace(final Level level, final Entity entity, final AABB box, final Vec3 wish, final Vec3 n) {
        Direction best = null;
        double share = 0.001;
        for (final Direction direction : Direction.values()) {
            final Vec3 d = unit(direction);
            final double along = d.dot(wish);
            if (along <= share || Math.abs(d.dot(n)) > 0.5) {
                continue;
            }
            // Looks back against d and 0.02 into the old surface. Solid there means the block
            // continues round the edge into a face looking along d.
            final AABB behindBelow = box.move(d.scale(-EDGE_PROBE)).move(n.scale(-0.02));
            if (!free(level, entity, behindBelow)) {
                best = direction;
                share = along;
            }
        }
        return best;
    }

    /** Largest fraction of the move that keeps the box out of every collision. */
    private static double sweep(final Level level, final Entity entity, final AABB box, final Vec3 move) {
        // Tries the whole move first, then bisects 10 times, a resolution of 1/1024. The fraction
        // returned was tested free, or is 0 if none was, including when the box already overlaps.
        if (free(level, entity, box.move(move))) {
            return 1.0;
        }
        double low = 0.0;
        double high = 1.0;
        for (int i = 0; i < 10; i++) {
            final double mid = (low + high) * 0.5;
            if (free(level, entity, box.move(move.scale(mid)))) {
                low = mid;
            } else {
                high = mid;
            }
        }
        return low;
    }

    private static boolean free(final Level level, final Entity entity, final AABB box) {
        return level.noCollision(entity, box.deflate(EPSILON));
    }

    /**
     * Ties go to x, then y. A zero vector stays zero.
     */
    private static Vec3 dominantOnly(final Vec3 v) {
        final double ax = Math.abs(v.x);
        final double ay = Math.abs(v.y);
        final double az = Math.abs(v.z);
        if (ax >= ay && ax >= az) {
            return new Vec3(Math.signum(v.x), 0.0, 0.0);
        }
        if (ay >= az) {
            return new Vec3(0.0, Math.signum(v.y), 0.0);
        }
        return new Vec3(0.0, 0.0, Math.signum(v.z));
    }

    private static Vec3 lookHeading(final LocalPlayer player) {
        // Yaw 0 gives (0,0,1); yaw 90 gives (-1,0,0).
        final float yaw = player.getYRot() * Mth.DEG_TO_RAD;
        return new Vec3(-Mth.sin(yaw), 0.0, Mth.cos(yaw));
    }

    static Vec3 unit(final Direction direction) {
        return new Vec3(direction.getStepX(), direction.getStepY(), direction.getStepZ());
    }
}
