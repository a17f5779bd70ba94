package fr.jallarex.client.swarm;

import net.minecraft.util.Mth;

/** A take-off toward new offsets: each particle departs on its own schedule, flies with the flock or through a funnel, then lands on its home shape. */
public final class Flight {
    // The traversal state lives in parallel arrays rather than an object per particle.
    /** Not yet departed. */
    private static final byte WAITING = 0;
    /** Airborne: in the flock flight or the funnel. */
    private static final byte FLYING = 1;
    /** Flight finished, handed back to the home spring. */
    private static final byte LANDED = 2;
    /**
     * Destination as an offset from the anchor; followAnchor subtracts each anchor move from it,
     * and reached() tests its length.
     */
    float destX;
    float destY;
    float destZ;
    /**
     * Both arrays come from the planner and are read here on every tick; a particle lands once
     * departAt + duration has passed.
     */
    private final float[] departAt;
    private final float[] duration;
    /**
     * Start point of each particle, captured at departure; shifted with the anchor only while the
     * particle is FLYING.
     */
    private final float[] sx;
    private final float[] sy;
    private final float[] sz;
    private final byte[] state;
    /**
     * Latest departAt + duration over all particles, and never earlier than the start time.
     */
    private final float lastArrival;
    private final Funnel funnel;
    private final Flock flock;
    /**
     * Set only for a funnel flight; a flock flight takes its camera progress from the flock.
     */
    private float glideFrom;
    /**
     * Scratch output reused by every place call, so fly allocates nothing per tick.
     */
    private final float[] place = new float[3];

    private Flight(int size, float lastArrival, float[] departAt, float[] duration, Funnel funnel, Flock flock) {
        this.departAt = departAt;
        this.duration = duration;
        this.lastArrival = lastArrival;
        this.funnel = funnel;
        this.flock = flock;
        sx = new float[size];
        sy = new float[size];
        sz = new float[size];
        state = new byte[size];
    }

    /**
        Plans a flock flight to the offset (dx, dy, dz); particles farther from the halo point (haloX, haloY, haloZ) depart later.
        @param startTime simulation time the take-off begins
    */
    static Flight plan(Swarm swarm, BodyFrame body, float startTime, float dx, float dy, float dz, float haloX, float haloY, float haloZ) {
        int n = swarm.size;
        float[] departAt = new float[n];
        float[] duration = new float[n];
        Flock flock = Flock.plan(swarm, body, startTime, dx, dy, dz, haloX, haloY, haloZ, departAt, duration);
        // Starting from startTime means an empty swarm gives lastArrival = startTime, so allLanded
        // holds from the start.
        float last = startTime;
        for (int k = 0; k < n; k++)
            last = Math.max(last, departAt[k] + duration[k]);
        Flight flight = new Flight(n, last, departAt, duration, null, flock);
        flight.destX = dx;
        flight.destY = dy;
        flight.destZ = dz;
        return flight;
    }

    /**
        Plans a flight through holes: each particle is drawn into its nearest hole, crosses it and emerges toward its home.
    */
    static Flight squeeze(Swarm swarm, BodyFrame body, float startTime, float dx, float dy, float dz, float[] holeXyz, float holeDx, float holeDz, float depth) {
        int n = swarm.size;
        float[] departAt = new float[n];
        float[] duration = new float[n];
        Funnel funnel = Funnel.plan(swarm, body, startTime, holeXyz, holeDx, holeDz, depth, dx, dy, dz, departAt, duration);
        float last = startTime;
        for (int k = 0; k < n; k++)
            last = Math.max(last, departAt[k] + duration[k]);
        Flight flight = new Flight(n, last, departAt, duration, funnel, null);
        // With no particles firstOut returns Float.MAX_VALUE; the 0.001 span floor in cameraGlide
        // then keeps the glide at 0.
        flight.glideFrom = funnel.firstOut(departAt);
        flight.destX = dx;
        flight.destY = dy;
        flight.destZ = dz;
        return flight;
    }

    /**
        Departure delay of a particle from its share (0..1) of the farthest distance to the hand: nearest particles leave first.
    */
    public static float departDelay(float shareFromHand) {
        // Maps a share of 0..1 to 0..0.6 s; for example, a share of 0.5 leaves after 0.3 s.
        return 0.6f * shareFromHand;
    }

    /** Camera progress along the flight, 0 to 1. */
    float cameraGlide(float time) {
        if (flock != null)
            return flock.cameraTravel(time);
        // Through a funnel the camera glides from the first emergence to the last arrival.
        float span = Math.max(0.001f, lastArrival - glideFrom);
        return Swarm.smooth(Mth.clamp((time - glideFrom) / span, 0f, 1f));
    }

    /** Writes the camera's bow offset for the given progress; a funnel flight has none. */
    void cameraArc(float glide, float[] out) {
        if (flock != null) {
            flock.cameraArc(glide, out);
        } else {
            out[2] = 0f;
            out[1] = 0f;
            out[0] = 0f;
        }
    }

    boolean squeeze() {
        return funnel != null;
    }

    boolean departed(int k) {
        return state[k] != WAITING;
    }

    boolean aimsAtDestination(int k, float time) {
        // True from departAt onward, even before fly has moved the particle out of WAITING on this
        // tick.
        return state[k] != WAITING || time >= departAt[k];
    }

    public boolean allLanded(float time) {
        return time >= lastArrival;
    }

    /** Whether the destination lies within half a block of the anchor. */
    boolean reached() {
        // 0.25 is 0.5 squared, so no square root is needed.
        return destX * destX + destY * destY + destZ * destZ < 0.25f;
    }

    /** Shifts the destination, the flight path and the airborne start points when the anchor moves. */
    void followAnchor(float mx, float my, float mz) {
        // Offsets are anchor-relative, so an anchor move shifts them the opposite way; waiting and
        // landed particles hold no start point to shift.
        destX -= mx;
        destY -= my;
        destZ -= mz;
        if (funnel != null)
            funnel.followAnchor(mx, my, mz);
        if (flock != null)
            flock.followAnchor(mx, my, mz);
        for (int k = 0; k < state.length; k++) {
            if (state[k] == FLYING) {
                sx[k] -= mx;
                sy[k] -= my;
                sz[k] -= mz;
            }
        }
    }

    /**
        Advances particle k along its flight: departs it when its time comes, places it on the funnel or flock path, and lands it once its duration has passed.
        @return whether the flight placed the particle this tick; false while waiting or once landed
    */
    boolean fly(Swarm s, int k, float time, float dt) {
        // A particle stays WAITING until its departure time, and once LANDED it is never placed
        // again.
        if (state[k] == LANDED || time < departAt[k])
            return false;
        if (state[k] == WAITING)
            depart(s, k);
        // Durations are always positive (at least 0.35 s for a flock and 0.05 s for a funnel), so
        // u starts at 0 when the particle departs.
        float u = (time - departAt[k]) / duration[k];
        // The landing tick does not move the particle; it keeps the velocity derived from its last
        // placement.
        if (u >= 1f) {
            state[k] = LANDED;
            // Hand the particle back to the home spring.
            s.cohesion[k] = 0.35f;
            s.holdUntil[k] = time;
            return false;
        }
        if (funnel != null)
            funnel.place(s, k, time, departAt[k], sx[k], sy[k], sz[k], place);
        else
            flock.place(s, k, time, sx[k], sy[k], sz[k], place);
        moveTo(s, k, place[0], place[1], place[2], dt);
        return true;
    }

    /** Derives the velocity from this tick's step, then moves. */
    private static void moveTo(Swarm s, int k, float x, float y, float z, float dt) {
        // When dt is not positive the old velocity is kept, but the position still moves.
        if (dt > 0f) {
            s.vx[k] = (x - s.px[k]) / dt;
            s.vy[k] = (y - s.py[k]) / dt;
            s.vz[k] = (z - s.pz[k]) / dt;
        }
        s.px[k] = x;
        s.py[k] = y;
        s.pz[k] = z;
    }

    private void depart(Swarm s, int k) {
        state[k] = FLYING;
        // The start point blends, by the pin weight, the current position with the home shifted back by the flight offset.
        float startX = Mth.lerp(s.pin[k], s.px[k], s.tx[k] - destX);
        float startY = Mth.lerp(s.pin[k], s.py[k], s.ty[k] - destY);
        float startZ = Mth.lerp(s.pin[k], s.pz[k], s.tz[k] - destZ);
        // The particle is moved onto its start point as well, so the first step's velocity is
        // measured from there.
        sx[k] = s.px[k] = startX;
        sy[k] = s.py[k] = startY;
        sz[k] = s.pz[k] = startZ;
        // Pin and cohesion are cleared for the whole flight; landing restores cohesion to 0.35.
        s.pin[k] = 0f;
        s.cohesion[k] = 0f;
    }
}
