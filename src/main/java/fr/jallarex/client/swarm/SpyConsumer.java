package fr.jallarex.client.swarm;

import com.mojang.blaze3d.vertex.VertexConsumer;

/**
 * Base class for capturing vertices emitted by rendering calls. Only position is required;
 * colour, UV, light and normal hooks can be overridden to capture what the caller needs.
 */
public abstract class SpyConsumer implements VertexConsumer {
    /** Called with each vertex position emitted by the wrapped renderer. */
    protected abstract void onVertex(float x, float y, float z);

    protected void onColor(int r, int g, int b, int a) {
    }

    protected void onUv(float u, float v) {
    }

    protected void onLight(int u, int v) {
    }

    protected void onNormal(float x, float y, float z) {
    }

    /**
     * Every hook returns this, so chained vertex calls keep reaching the spy.
     */
    @Override
    public final VertexConsumer addVertex(float x, float y, float z) {
        onVertex(x, y, z);
        return this;
    }

    @Override
    public final VertexConsumer setColor(int r, int g, int b, int a) {
        onColor(r, g, b, a);
        return this;
    }

    @Override
    public final VertexConsumer setUv(float u, float v) {
        onUv(u, v);
        return this;
    }

    /**
     * Overlay coordinates are dropped and have no hook.
     */
    @Override
    public final VertexConsumer setUv1(int u, int v) {
        return this;
    }

    @Override
    public final VertexConsumer setUv2(int u, int v) {
        // The second UV pair carries packed light and goes to onLight.
        onLight(u, v);
        return this;
    }

    @Override
    public final VertexConsumer setNormal(float x, float y, float z) {
        onNormal(x, y, z);
        return this;
    }

    @Override
    @SuppressWarnings("deprecation")
    public final VertexConsumer setColor(int argb) {
        // The unsigned shift keeps alpha in 0..255. 0x80FF0000 gives r = 255, g = 0, b = 0, a =
        // 128.
        onColor((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, (argb >>> 24));
        return this;
    }

    @Override
    public final VertexConsumer setUv3(float u, float v) {
        return this;
    }

    @Override
    public final VertexConsumer setLineWidth(float width) {
        return this;
    }
}
