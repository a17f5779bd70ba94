package fr.jallarex.client.disguise;

import fr.jallarex.client.swarm.SpyConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;

/**
 * Collects every vertex a model emits, grouped four to a quad, and answers bilinear queries over
 * each quad's position, UV, colour and light.
 */
final class QuadSink extends SpyConsumer {

    // Per-vertex layout: pos 0-2, uv 3-4, block light 5, sky light 6, normal 8-10, ARGB 11-14.
    private static final int U = 3;
    /**
     * Index 7 is never written. Alpha comes first, then red, green and blue at 12-14.
     */
    private static final int BLOCK_LIGHT = 5;
    private static final int SKY_LIGHT = 6;
    private static final int NORMAL = 8;
    private static final int ALPHA = 11;

    /**
     * Four consecutive entries make one quad, in the order the model emitted them.
     */
    private final List<float[]> vertices = new ArrayList<>();

    // The vertex currently being written.
    private float[] pending;

    // Whether facing comes from the winding of the quad's edges rather than its first normal.
    private final boolean windingFacing;

    QuadSink(boolean windingFacing) {
        this.windingFacing = windingFacing;
    }

    int quadCount() {
        // A trailing partial quad is not counted.
        return vertices.size() / 4;
    }

    float pos(int quad, int vertex, int axis) {
        return vertices.get(quad * 4 + vertex)[axis];
    }

    Direction facing(int quad) {
        if (!windingFacing) {
            // Uses only the first vertex's normal; a normal never written stays zero.
            float[] v = vertices.get(quad * 4);
            return Direction.getApproximateNearest(v[NORMAL], v[NORMAL + 1], v[NORMAL + 2]);
        }
        // The normal is the cross product of edge 0-1 with edge 0-3, so it follows the vertex
        // order rather than any written normal.
        float e1x = pos(quad, 1, 0) - pos(quad, 0, 0);
        float e1y = pos(quad, 1, 1) - pos(quad, 0, 1);
        float e1z = pos(quad, 1, 2) - pos(quad, 0, 2);
        float e2x = pos(quad, 3, 0) - pos(quad, 0, 0);
        float e2y = pos(quad, 3, 1) - pos(quad, 0, 1);
        float e2z = pos(quad, 3, 2) - pos(quad, 0, 2);
        return Direction.getApproximateNearest(e1y * e2z - e1z * e2y, e1z * e2x - e1x * e2z,
                e1x * e2y - e1y * e2x);
    }

    /**
     * Inverts the bilinear map of the quad projected onto axes {@code a} and {@code b}: returns the
     * quad's {@code (s, t)} at the point {@code (pa, pb)}, or null when the point lies outside it.
     */
    float[] locate(int quad, int a, int b, float pa, float pb) {
        // Take e as edge 0-1, f as edge 0-3, and g as how far the quad departs from a
        // parallelogram. A point is then p0 + e s + f t + g s t, and h is the target point
        // relative to p0.
        float a0 = pos(quad, 0, a), b0 = pos(quad, 0, b);
        float ea = pos(quad, 1, a) - a0, eb = pos(quad, 1, b) - b0;
        float fa = pos(quad, 3, a) - a0, fb = pos(quad, 3, b) - b0;
        float ga = a0 - pos(quad, 1, a) + pos(quad, 2, a) - pos(quad, 3, a);
        float gb = b0 - pos(quad, 1, b) + pos(quad, 2, b) - pos(quad, 3, b);
        float ha = pa - a0, hb = pb - b0;

        // Quadratic in t: k2 t^2 + k1 t + k0 = 0, linear when the quad is a parallelogram.
        float k2 = cross(ga, gb, fa, fb);
        float k1 = cross(ea, eb, fa, fb) + cross(ha, hb, ga, gb);
        float k0 = cross(ha, hb, ea, eb);

        // A near-zero k2 falls back to the linear case. If k1 is also near zero there is no unique
        // t, and the point is rejected.
        if (Math.abs(k2) < 1e-7f) {
            if (Math.abs(k1) < 1e-9f) return null;
            return inside(-k0 / k1, ea, eb, fa, fb, ga, gb, ha, hb);
        }
        float d = k1 * k1 - 4 * k0 * k2;
        if (d < 0) return null;
        d = (float) Math.sqrt(d);
        // The smaller root is tried first; the other is tried only when the first lands outside
        // the quad.
        float[] st = inside((-k1 - d) / (2 * k2), ea, eb, fa, fb, ga, gb, ha, hb);
        return st != null ? st : inside((-k1 + d) / (2 * k2), ea, eb, fa, fb, ga, gb, ha, hb);
    }

    private static float[] inside(float t, float ea, float eb, float fa, float fb, float ga,
                                  float gb, float ha, float hb) {
        float da = ea + ga * t, db = eb + gb * t;
        // s is solved from whichever in-plane component of the s-edge at this t is larger, to
        // avoid dividing by a near-zero one.
        float s = Math.abs(da) > Math.abs(db) ? (ha - fa * t) / da : (hb - fb * t) / db;
        final float eps = 1e-4f;
        // Points up to 1e-4 outside still count and are clamped to the edge. A point on an edge
        // shared by two quads can therefore match both.
        return s < -eps || s > 1 + eps || t < -eps || t > 1 + eps
                ? null : new float[] {Math.max(0, Math.min(1, s)), Math.max(0, Math.min(1, t))};
    }

    private static float cross(float xa, float xb, float ya, float yb) {
        return xa * yb - xb * ya;
    }

    private float bilinear(int quad, float s, float t, int index) {
        float v0 = vertices.get(quad * 4)[index];
        float v1 = vertices.get(quad * 4 + 1)[index];
        float v2 = vertices.get(quad * 4 + 2)[index];
        float v3 = vertices.get(quad * 4 + 3)[index];
        return v0 * (1 - s) * (1 - t) + v1 * s * (1 - t) + v2 * s * t + v3 * (1 - s) * t;
    }

    /** Parameters are passed in the model's winding: s along vertices 0-1, t along vertices 0-3. */
    float posAt(int quad, float s, float t, int axis) {
        return bilinear(quad, s, t, axis);
    }

    float uvAt(int quad, float s, float t, int component) {
        return bilinear(quad, s, t, U + component);
    }

    int colorAt(int quad, float s, float t) {
        int argb = 0;
        for (int channel = 0; channel < 4; channel++) {
            int value = Math.round(bilinear(quad, s, t, ALPHA + channel));
            // Channel 0 is alpha at bits 24-31, followed by red, green and blue.
            argb |= Math.max(0, Math.min(255, value)) << (24 - channel * 8);
        }
        return argb;
    }

    int lightAt(int quad, float s, float t) {
        // Light values are rounded but not clamped.
        int block = Math.round(bilinear(quad, s, t, BLOCK_LIGHT));
        int sky = Math.round(bilinear(quad, s, t, SKY_LIGHT));
        return block | sky << 16;
    }

    @Override
    protected void onVertex(float x, float y, float z) {
        // Every vertex starts a new array. The colour, UV, light and normal calls that follow fill
        // the most recent vertex, so one arriving before any vertex finds pending null. UV, light
        // and normal default to zero.
        pending = new float[ALPHA + 4];
        pending[0] = x;
        pending[1] = y;
        pending[2] = z;
        // Opaque white until a colour is written.
        pending[ALPHA] = 255;
        pending[ALPHA + 1] = pending[ALPHA + 2] = pending[ALPHA + 3] = 255;
        vertices.add(pending);
    }

    @Override
    protected void onColor(int red, int green, int blue, int alpha) {
        pending[ALPHA] = alpha;
        pending[ALPHA + 1] = red;
        pending[ALPHA + 2] = green;
        pending[ALPHA + 3] = blue;
    }

    @Override
    protected void onUv(float u, float v) {
        pending[U] = u;
        pending[U + 1] = v;
    }

    @Override
    protected void onLight(int block, int sky) {
        pending[BLOCK_LIGHT] = block;
        pending[SKY_LIGHT] = sky;
    }

    @Override
    protected void onNormal(float x, float y, float z) {
        pending[NORMAL] = x;
        pending[NORMAL + 1] = y;
        pending[NORMAL + 2] = z;
    }

}
