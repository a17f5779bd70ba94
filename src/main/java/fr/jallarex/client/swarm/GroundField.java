package fr.jallarex.client.swarm;

import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
    Surface heights of a 13x13 column patch around an anchor column, used as the swarm's floor.
*/
public final class GroundField {
    /** Columns reach this far from the anchor column on each side. */
    public static final int REACH = 6;
    /**
     * 2 × 6 + 1 = 13 columns per side.
     */
    public static final int SIZE = 2 * REACH + 1;
    /**
     * Call begin first, then set for each column and row in 0..12 relative to these corners, then
     * finish.
     */
    private int minX, minZ;
    private final float[] top = new float[SIZE * SIZE];
    private float outside;

    public void begin(int x, int z) {
        minX = x - REACH;
        minZ = z - REACH;
    }

    /** Stores the world-space surface Y of a column in the patch. */
    public void set(int column, int row, float worldY) {
        top[column + row * SIZE] = worldY;
    }

    /** The lowest sampled surface becomes the height outside the patch. */
    public void finish() {
        // All 169 cells count, including any not set since begin; those keep earlier values, which
        // are 0 at first.
        float lowest = Float.MAX_VALUE;
        for (float y : top)
            lowest = Math.min(lowest, y);
        outside = lowest;
    }

    /** World-space floor height under a world position; outside the patch, the lowest sampled height. */
    public float floorAt(double x, double z) {
        // Mth.floor maps negative coordinates to the cell below, so -0.5 becomes -1.
        int cx = Mth.floor(x) - minX, cz = Mth.floor(z) - minZ;
        if (cx < 0 || cz < 0 || cx >= SIZE || cz >= SIZE)
            return outside;
        return top[cx + cz * SIZE];
    }

    /** Floor height under an anchor-relative position, relative to the anchor's Y. */
    float floor(Swarm.Motion m, float bodyX, float bodyZ) {
        return (float) (floorAt(m.anchorX + bodyX, m.anchorZ + bodyZ) - m.anchorY);
    }

    /** Moves one particle by its velocity: per-axis bounce off columns more than 0.3 above it, then rests on the floor under its new column. @return whether it touched the floor */
    static boolean move(@Nullable GroundField field, Swarm s, int k, Swarm.Motion m, float dt) {
        float nx = s.px[k] + s.vx[k] * dt, nz = s.pz[k] + s.vz[k] * dt, py = s.py[k];
        if (field != null) {
            // Steps of up to 0.3 above the current height are climbed rather than bounced off.
            float ceiling = py + 0.3f;
            // x is tested at the old z, then z at the resolved x, so a blocked axis does not stop
            // motion along the other; a bounce reverses the speed and keeps 30 % of it.
            if (field.floor(m, nx, s.pz[k]) > ceiling) {
                nx = s.px[k];
                s.vx[k] *= -0.3f;
            }
            if (field.floor(m, nx, nz) > ceiling) {
                nz = s.pz[k];
                s.vz[k] *= -0.3f;
            }
        }
        py += s.vy[k] * dt;
        // Without a field the floor is the anchor plane, y = 0.
        float floor = field != null ? field.floor(m, nx, nz) : 0f;
        // Contact snaps the particle up onto the floor but leaves vy unchanged.
        boolean contact = py <= floor;
        if (contact)
            py = floor;
        s.px[k] = nx;
        s.py[k] = py;
        s.pz[k] = nz;
        return contact;
    }

    /** Lower bound for the home spring: the floor under the position, but never above the anchor plane. */
    static float springFloor(@Nullable GroundField field, Swarm.Motion m, float bodyX, float bodyZ) {
        // min(0, …) keeps the bound at or below the anchor plane.
        return field != null ? Math.min(0f, field.floor(m, bodyX, bodyZ)) : 0f;
    }
}
