package fr.jallarex.client.disguise;

import fr.jallarex.client.render.VoxelTypes;
import fr.jallarex.client.render.mc26.FluidModels;
import fr.jallarex.power.FluidSpread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The surface of a body of liquid, tesselated once through {@link FluidModels} and kept as flat
 * per-vertex arrays: position relative to the source block's centre, atlas UV, colour and light,
 * plus per-face facing, owning cell and whether the face is seen from outside.
 */
public final class FluidSurface {

    // Vertex i sits at x[i], y[i], z[i]; face f owns vertices 4f..4f+3.
    final float[] x, y, z;
    final float[] u, v;
    final int[] color;      // packed ARGB, smooth shading already applied where it applies
    final int[] light;      // packed block | sky << 16
    final Direction[] facing;
    final int[] cellOf;
    final boolean[] outer;   // faces seen from outside the liquid
    public final int faces;

    public final List<FluidSpread.Cell> cells;
    public final RenderType renderType;

    /**
     * The vertex lists must hold exactly four entries per face, in the order of facings. Otherwise
     * at() and the face queries read another face's corners. Each vertices entry needs at least
     * five floats: x, y, z, u, v.
     */
    private FluidSurface(List<float[]> vertices, List<int[]> colorLight,
                         List<Direction> facings, List<Integer> cellOf, List<Boolean> outer,
                         List<FluidSpread.Cell> cells, RenderType renderType) {
        int vertexCount = vertices.size();
        this.x = new float[vertexCount];
        this.y = new float[vertexCount];
        this.z = new float[vertexCount];
        this.u = new float[vertexCount];
        this.v = new float[vertexCount];
        this.color = new int[vertexCount];
        this.light = new int[vertexCount];
        for (int i = 0; i < vertexCount; i++) {
            float[] vertex = vertices.get(i);
            x[i] = vertex[0];
            y[i] = vertex[1];
            z[i] = vertex[2];
            u[i] = vertex[3];
            v[i] = vertex[4];
            this.color[i] = colorLight.get(i)[0];
            this.light[i] = colorLight.get(i)[1];
        }
        this.faces = facings.size();
        this.facing = facings.toArray(Direction[]::new);
        this.cellOf = cellOf.stream().mapToInt(Integer::intValue).toArray();
        this.outer = new boolean[faces];
        // Each flag is unboxed here, so a null entry would throw.
        for (int f = 0; f < faces; f++) this.outer[f] = outer.get(f);
        this.cells = cells;
        this.renderType = renderType;
    }

    /**
     * Tesselates every cell against a view of the level patched with the cells' own fluid states,
     * and collects the quads relative to the centre of {@code source}.
     */
    public static FluidSurface capture(ClientLevel level, BlockPos source,
                                                    List<FluidSpread.Cell> cells) {
        // Each cell's fluid replaces whatever the level holds at its position, so cells see each
        // other's fluid rather than the world's. A cell listed twice keeps only its later state in
        // the overlay, but the loop below still tesselates it twice.
        Map<BlockPos, BlockState> overlay = new HashMap<>();
        for (FluidSpread.Cell cell : cells) {
            overlay.put(cell.pos(), cell.state().createLegacyBlock());
        }

        List<float[]> vertices = new ArrayList<>();
        List<int[]> colorLight = new ArrayList<>();
        List<Direction> faces = new ArrayList<>();
        List<Integer> cellOf = new ArrayList<>();
        List<Boolean> outer = new ArrayList<>();
        // One light sampler serves all cells and reads the same patched view as the model.
        SmoothFluidLight smooth = new SmoothFluidLight(level, overlay);
        for (int c = 0; c < cells.size(); c++) {
            BlockPos pos = cells.get(c).pos();
            boolean smoothLight = SmoothFluidLight.applies(cells.get(c).state());

            // A fresh sink per cell restarts quad numbering, so cellOf can record c for every quad
            // taken from it. Facing comes from each quad's winding, not from its written normals.
            QuadSink sink = new QuadSink(true);
            FluidModels.tesselate(level, overlay, pos, sink);

            // The model emits section-local positions; corner takes them back to the cell's origin.
            float[] corner = {pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15};
            // The & 15 keeps negative coordinates in range too: x = -3 gives corner 13, and x = 37
            // gives 5. The offset places the cell relative to the source's centre: for a cell two
            // blocks east of the source, a vertex at local x 1 lands at 2 - 0.5 + 1 = 2.5.
            float[] offset = {pos.getX() - source.getX() - 0.5f, pos.getY() - source.getY() - 0.5f,
                    pos.getZ() - source.getZ() - 0.5f};
            for (int q = 0; q < sink.quadCount(); q++) {
                Direction face = sink.facing(q);
                boolean seen = seenFromOutside(sink, q, face, corner);
                // Inner faces are lit from the side they are actually viewed from.
                Direction lightFace = seen ? face : face.getOpposite();
                for (int n = 0; n < 4; n++) {
                    // Vertex n gets the unit corner (0,0), (1,0), (1,1) or (0,1), matching the
                    // model's winding. Sampling at that corner returns the vertex's own UV, colour
                    // and light.
                    float s = (n == 1 || n == 2) ? 1f : 0f;
                    float t = n >= 2 ? 1f : 0f;
                    vertices.add(new float[] {
                            sink.pos(q, n, 0) - corner[0] + offset[0],
                            sink.pos(q, n, 1) - corner[1] + offset[1],
                            sink.pos(q, n, 2) - corner[2] + offset[2],
                            sink.uvAt(q, s, t, 0), sink.uvAt(q, s, t, 1)});
                    int color = sink.colorAt(q, s, t);
                    int light = sink.lightAt(q, s, t);
                    if (smoothLight) {
                        // Brightness and light are read back from the sampler's fields, so they
                        // must be taken after this call and before the next one. The last argument
                        // is true for side faces only.
                        smooth.light(pos, lightFace, sink.pos(q, n, 0) - corner[0],
                                sink.pos(q, n, 1) - corner[1], sink.pos(q, n, 2) - corner[2],
                                lightFace.getAxis() != Direction.Axis.Y);
                        // Smooth shading replaces the model's own light value and scales its
                        // colour.
                        color = shade(color, smooth.brightness);
                        light = smooth.light;
                    }
                    colorLight.add(new int[] {color, light});
                }
                faces.add(face);
                cellOf.add(c);
                outer.add(seen);
            }
        }
        return new FluidSurface(vertices, colorLight, faces, cellOf, outer, cells, VoxelTypes.fluid());
    }

    /**
     * Scales red, green and blue and keeps alpha; channels above 255 are clamped. For example,
     * 0xFF808080 at 0.5 gives 0xFF404040.
     */
    private static int shade(int argb, float factor) {
        int r = Math.round(((argb >> 16) & 0xff) * factor);
        int g = Math.round(((argb >> 8) & 0xff) * factor);
        int b = Math.round((argb & 0xff) * factor);
        return (argb & 0xff000000) | Math.min(r, 255) << 16 | Math.min(g, 255) << 8 | Math.min(b, 255);
    }

    private static boolean seenFromOutside(QuadSink sink, int q, Direction face, float[] corner) {
        // The axis ordinals X, Y, Z are 0, 1, 2, the same order as the sink's position components.
        // So d is the first vertex's cell-local coordinate along the face's normal.
        int depth = face.getAxis().ordinal();
        float d = sink.pos(q, 0, depth) - corner[depth];
        // The top always counts as outside; a bottom only when it lies at the cell's floor, and a
        // side only when it lies in the half of the cell it faces.
        if (face == Direction.UP) return true;
        if (face == Direction.DOWN) return d < 0.05f;
        // For example, an east face at d = 1 is outer and one at d = 0.3 is inner; a west face is
        // outer below 0.5.
        return face.getAxisDirection().getStep() > 0 ? d > 0.5f : d < 0.5f;
    }

    /** The value at unit coordinates, interpolated bilinearly over the face. */
    float at(float[] values, int f, float s, float t) {
        // The corner weights sum to 1 for any s and t; at s = t = 0.5 each vertex contributes a
        // quarter.
        int i = f * 4;
        return values[i] * (1 - s) * (1 - t) + values[i + 1] * s * (1 - t)
                + values[i + 2] * s * t + values[i + 3] * (1 - s) * t;
    }

    /** The colour at unit coordinates, each 8-bit channel interpolated separately. */
    int colorAt(int f, float s, float t) {
        int argb = 0;
        // Covers the four bytes, from blue up to alpha.
        for (int shift = 0; shift < 32; shift += 8) {
            argb |= channelAt(color, f, s, t, shift, 0xff) << shift;
        }
        return argb;
    }

    /** The light at unit coordinates, block and sky 16-bit channels interpolated separately. */
    int lightAt(int f, float s, float t) {
        return channelAt(light, f, s, t, 0, 0xffff) | channelAt(light, f, s, t, 16, 0xffff) << 16;
    }

    private static int channelAt(int[] packed, int f, float s, float t, int shift, int mask) {
        int i = f * 4;
        // The unsigned shift keeps the top byte of a colour from being sign-extended into the
        // channel.
        float value = (packed[i] >>> shift & mask) * (1 - s) * (1 - t)
                + (packed[i + 1] >>> shift & mask) * s * (1 - t)
                + (packed[i + 2] >>> shift & mask) * s * t
                + (packed[i + 3] >>> shift & mask) * (1 - s) * t;
        // The clamp keeps float rounding from spilling into the next channel.
        return Math.min(mask, Math.round(value));
    }

    /** The change of a value across {@code fraction} of the face along s, at the given t. */
    float alongS(float[] values, int f, float t, float fraction) {
        int i = f * 4;
        // The s-derivative of the bilinear map, scaled by fraction. At t = 0 with fraction 1 it is
        // values[1] - values[0].
        return ((1 - t) * (values[i + 1] - values[i]) + t * (values[i + 2] - values[i + 3])) * fraction;
    }

    /**
     * The change across fraction of the face along t, at the given s. At s = 0 with fraction 1 it
     * is values[3] - values[0].
     */
    float alongT(float[] values, int f, float s, float fraction) {
        int i = f * 4;
        return ((1 - s) * (values[i + 3] - values[i]) + s * (values[i + 2] - values[i + 1])) * fraction;
    }

    /** The length of the face's first edge along s (vertices 0-1). */
    float lengthS(int f) {
        // Only edges from vertex 0 are measured, so on a face that is not a parallelogram the
        // opposite edges can differ.
        return length(f * 4, f * 4 + 1);
    }

    float lengthT(int f) {
        return length(f * 4, f * 4 + 3);
    }

    private float length(int a, int b) {
        float dx = x[b] - x[a];
        float dy = y[b] - y[a];
        float dz = z[b] - z[a];
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public float x(int i) {
        return x[i];
    }

    public float y(int i) {
        return y[i];
    }

    public float z(int i) {
        return z[i];
    }

    public float u(int i) {
        return u[i];
    }

    public float v(int i) {
        return v[i];
    }

    public int color(int i) {
        return color[i];
    }

    public int light(int i) {
        return light[i];
    }

    public Direction facing(int f) {
        return facing[f];
    }

    public int cellOf(int f) {
        return cellOf[f];
    }

    public boolean outer(int f) {
        return outer[f];
    }
}
