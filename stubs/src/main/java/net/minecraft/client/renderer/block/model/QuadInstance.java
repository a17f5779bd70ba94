// Stand-in for the host class net.minecraft.client.renderer.block.model.QuadInstance: not rebuilt; only what the mod calls.
package net.minecraft.client.renderer.block.model;

import java.util.Arrays;

/** The colour and light each corner of a quad is drawn with. */
public class QuadInstance {
    private final int[] colors = new int[4];
    private final int[] lights = new int[4];
    private int overlay;

    public QuadInstance(int color, int light, int overlay) {
        Arrays.fill(colors, color);
        Arrays.fill(lights, light);
        this.overlay = overlay;
    }

    public int color(int corner) {
        return colors[corner];
    }

    public int light(int corner) {
        return lights[corner];
    }

    public int overlay() {
        return overlay;
    }
}
