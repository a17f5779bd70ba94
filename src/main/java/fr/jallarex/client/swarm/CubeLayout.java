package fr.jallarex.client.swarm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Places {@code count} voxels on the shell of a hollow cube. Voxels sorted by height are shared out
 * over the cube's layers in proportion to each layer's slots; within a layer, voxels and slots are
 * both ordered by angle around the vertical axis and matched in that order.
 */
public final class CubeLayout {
    public final float[] x;
    public final float[] y;
    public final float[] z;
    public final float spacing;

    public CubeLayout(BodyFrame body, int count) {
        this.x = new float[count];
        this.y = new float[count];
        this.z = new float[count];

        // The least edge n >= 2 with n^3 - (n-2)^3 >= count: a shell with room for every voxel.
        int edge = 2;
        // For count 100, edge 5 holds 98 slots and edge 6 holds 152, so edge is 6; count 0 keeps
        // edge 2.
        while (edge * edge * edge - (edge - 2) * (edge - 2) * (edge - 2) < count)
            edge++;
        // Keeps the cube within -0.45..0.45: for edge 6, coordinates run from -0.375 to 0.375 in
        // steps of 0.15.
        this.spacing = 0.9F / edge;

        List<List<float[]>> layers = new ArrayList<>(); // per floor, its shell slots
        int totalSlots = 0;
        for (int j = 0; j < edge; j++) {
            List<float[]> layer = new ArrayList<>();
            for (int a = 0; a < edge; a++)
                for (int c = 0; c < edge; c++) {
                    boolean shell = j == 0 || j == edge - 1 || a == 0 || a == edge - 1
                            || c == 0 || c == edge - 1;
                    if (shell)
                        layer.add(new float[]{coord(a), coord(j), coord(c)});
                }
            // Slots in the angle order of atan2(z, x), from -pi to pi.
            layer.sort(Comparator.comparingDouble(slot -> Math.atan2(slot[2], slot[0])));
            layers.add(layer);
            totalSlots += layer.size();
        }

        // Voxels by height, each layer taking its share of them from the bottom up.
        Integer[] order = new Integer[count];
        for (int k = 0; k < count; k++) order[k] = k;
        // The sort is stable, so voxels at equal height keep index order.
        Arrays.sort(order, Comparator.comparingDouble(k -> body.cy[k]));

        int start = 0;
        int slotsBefore = 0;
        for (int j = 0; j < edge; j++) {
            List<float[]> layer = layers.get(j);
            slotsBefore += layer.size();
            // Cumulative share, so rounding does not pile up: with 100 voxels and 152 slots, the
            // 36-slot bottom floor ends at 24; the top floor takes the rest.
            int end = (j == edge - 1) ? count : Math.round((float) count * slotsBefore / totalSlots);
            // Never more voxels than the layer has slots.
            int n = Math.min(end - start, layer.size());
            List<Integer> voxels = new ArrayList<>(n);
            for (int i = start; i < start + n; i++)
                voxels.add(order[i]);
            // Voxels ordered by angle take slots spread evenly over the layer's angle-ordered slots.
            voxels.sort(Comparator.comparingDouble(k -> Math.atan2(body.cz[k], body.cx[k])));
            for (int i = 0; i < n; i++) {
                // Spreads n voxels over the layer's slots: 24 voxels in 36 slots take slots 0, 1,
                // 3, 4, 6 and so on.
                float[] slot = layer.get(i * layer.size() / n);
                int k = voxels.get(i);
                x[k] = slot[0];
                y[k] = slot[1];
                z[k] = slot[2];
            }
            start += n;
        }
        // Voxels left without a slot collapse at the center.
        for (int i = start; i < count; i++) {
            int k = order[i];
            x[k] = y[k] = z[k] = 0.0F;
        }
    }

    private float coord(int index) {
        return (index + 0.5F) * spacing - 0.45F;
    }
}
