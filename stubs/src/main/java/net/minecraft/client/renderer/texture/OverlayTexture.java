// Stand-in for the host class net.minecraft.client.renderer.texture.OverlayTexture: not rebuilt; only what the mod calls.
package net.minecraft.client.renderer.texture;

/** Overlay coordinates: u is the white flash (0-15), v the red hurt tint (hurt rows below 8). */
public class OverlayTexture {
    public static final int NO_OVERLAY = pack(0, 10);

    public static int pack(int u, int v) {
        return u | v << 16;
    }

    public static int u(float whiteFlash) {
        return (int) (whiteFlash * 15.0F);
    }

    public static int v(boolean hurt) {
        return hurt ? 3 : 10;
    }
}
