package fr.jallarex.client.render.mc26;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * A {@link VertexConsumer} that records the vertices written into it, so they can be replayed into another
 * consumer later. Its arrays double in size when full.
 */
final class VertexRecording implements VertexConsumer {

    RenderType type;
    /**
     * last is the index of the last vertex, and -1 means empty. Setters write at last, so they
     * must follow an addVertex.
     */
    private int last = -1;
    private float[] pos      = new float[1024 * 3];
    private float[] uv       = new float[1024 * 2];
    private float[] normal   = new float[1024 * 3];
    private int[]   color    = new int[1024];
    private int[]   overlay  = new int[1024];
    private int[]   light    = new int[1024];

    boolean isEmpty() {
        return last < 0;
    }

    void clear() {
        last = -1;
    }

    /** Replays the recording into {@code out}. */
    void replay(VertexConsumer out) {
        // It runs to last inclusive, which is last + 1 vertices.
        for (int i = 0; i <= last; i++) {
            out.addVertex(pos[i * 3], pos[i * 3 + 1], pos[i * 3 + 2], color[i], uv[i * 2], uv[i * 2 + 1],
                overlay[i], light[i], normal[i * 3], normal[i * 3 + 1], normal[i * 3 + 2]);
        }
    }

    private void next() {
        last++;
        // Capacity is counted in vertices, and each array keeps its own stride. The vertex at
        // index 1024 doubles capacity to 2048, with pos at 6144 floats.
        if (last == color.length) {
            int size = color.length * 2;
            pos     = Arrays.copyOf(pos, size * 3);
            uv      = Arrays.copyOf(uv, size * 2);
            normal  = Arrays.copyOf(normal, size * 3);
            color   = Arrays.copyOf(color, size);
            overlay = Arrays.copyOf(overlay, size);
            light   = Arrays.copyOf(light, size);
        }
        // Only color gets a fresh default. Other attributes keep whatever an earlier vertex left
        // in that slot until they are set.
        color[last] = 0xFFFFFFFF; // white unless a color is set
    }

    @Override
    public void addVertex(float x, float y, float z, int argb, float u, float v, int overlayCoords, int lightCoords, float nx, float ny, float nz) {
        // The position goes first, so last points at the new vertex before the other attributes
        // are written.
        addVertex(x, y, z);
        color[last]   = argb;
        uv[last * 2]  = u;
        uv[last * 2 + 1] = v;
        overlay[last] = overlayCoords;
        light[last]   = lightCoords;
        setNormal(nx, ny, nz);
    }

    public VertexConsumer addVertex(float x, float y, float z) {
        next();
        pos[last * 3]     = x;
        pos[last * 3 + 1] = y;
        pos[last * 3 + 2] = z;
        return this;
    }

    public VertexConsumer setColor(int r, int g, int b, int a) {
        // Each channel is taken as 0–255 and unmasked. For example, (255, 128, 0, 255) packs to
        // 0xFFFF8000.
        color[last] = (a << 24) | (r << 16) | (g << 8) | b;
        return this;
    }

    public VertexConsumer setColor(int argb) {
        color[last] = argb;
        return this;
    }

    public VertexConsumer setUv(float u, float v) {
        uv[last * 2]     = u;
        uv[last * 2 + 1] = v;
        return this;
    }

    public VertexConsumer setUv1(int u, int v) {
        // v goes in the high 16 bits and u in the low 16, with u masked so a negative u cannot
        // spill into v.
        overlay[last] = (v << 16) | (u & 0xFFFF);
        return this;
    }

    public VertexConsumer setUv2(int u, int v) {
        light[last] = (v << 16) | (u & 0xFFFF);
        return this;
    }

    /**
     * Not recorded, so replay carries no third uv.
     */
    public VertexConsumer setUv3(float u, float v) { return this; }

    public VertexConsumer setNormal(float x, float y, float z) {
        normal[last * 3]     = x;
        normal[last * 3 + 1] = y;
        normal[last * 3 + 2] = z;
        return this;
    }

    /**
     * Not recorded: line width is lost on replay.
     */
    public VertexConsumer setLineWidth(float width) { return this; }
}
