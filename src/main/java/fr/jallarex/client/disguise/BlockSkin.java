package fr.jallarex.client.disguise;

import com.mojang.blaze3d.vertex.PoseStack;

import fr.jallarex.client.render.mc26.BlockModels;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A block's rendered faces, lifted into texels on a 16x16 grid per face.
 */
public final class BlockSkin {
    /** Texels per face edge. */
    static final int GRID = 16;
    /**
     * Edge length of one texel in block units, 1/16 = 0.0625; the tangent, bitangent and normal of
     * every texel lifted from a block are scaled to it.
     */
    static final float TEXEL = 1F / GRID;

    public final float[] x, y, z;    // texel-centre, block centred on the origin, -0.5..0.5
    // tangent / bitangent / normal frame, one per texel
    public final float[] ux, uy, uz; // tangent
    public final float[] vx, vy, vz; // bitangent
    public final float[] nx, ny, nz; // outward normal
    public final float[] u, v;       // texture uv at the texel centre
    // uv gradient along the tile's two axes; zero when the texel carries none.
    public final float[] duU, dvU, duV, dvV;
    public final int[] color;
    public final int[] light;
    public final int count;
    /** The render type the block was tesselated with. */
    public final RenderType renderType;
    /** True for a fluid surface skin. */
    public final boolean normalsUp;

    /**
     * Every array is indexed by texel. colorLight must be as long as texels, each entry {colour,
     * light}.
     */
    BlockSkin(List<float[]> texels, List<int[]> colorLight, RenderType renderType) {
        this(texels, colorLight, renderType, false);
    }

    BlockSkin(List<float[]> texels, List<int[]> colorLight, RenderType renderType, boolean normalsUp) {
        this.renderType = renderType;
        this.normalsUp = normalsUp;
        count = texels.size();
        x = new float[count]; y = new float[count]; z = new float[count];
        ux = new float[count]; uy = new float[count]; uz = new float[count];
        vx = new float[count]; vy = new float[count]; vz = new float[count];
        nx = new float[count]; ny = new float[count]; nz = new float[count];
        u = new float[count]; v = new float[count];
        duU = new float[count]; dvU = new float[count]; duV = new float[count]; dvV = new float[count];
        color = new int[count]; light = new int[count];
        for (int i = 0; i < count; i++) {
            // Texel layout: {pos xyz, tangent xyz, bitangent xyz, normal xyz, u, v, then (optionally) the uv
            // gradient du.s, dv.s, du.t, dv.t} — 14 floats without the gradient, 18 with it.
            float[] t = texels.get(i);
            x[i] = t[0]; y[i] = t[1]; z[i] = t[2];
            ux[i] = t[3];  uy[i] = t[4];  uz[i] = t[5];
            vx[i] = t[6];  vy[i] = t[7];  vz[i] = t[8];
            nx[i] = t[9];  ny[i] = t[10]; nz[i] = t[11];
            u[i] = t[12]; v[i] = t[13];
            // A 14-float texel leaves its four gradient entries at the array default of zero.
            if (t.length >= 18) {
                duU[i] = t[14]; dvU[i] = t[15]; duV[i] = t[16]; dvV[i] = t[17];
            }
            color[i] = colorLight.get(i)[0];
            light[i] = colorLight.get(i)[1];
        }
    }

    /** Height above the block's bottom. */
    public float height(int i) {
        // y runs from -0.5 to 0.5, so this gives 0 at the bottom and 1 at the top.
        return y[i] + 0.5F;
    }

    /**
     * Captures the block's faces as it renders in the world.
     */
    public static BlockSkin of(BlockState state, BlockPos pos, ClientLevel level) {
        QuadSink sink = new QuadSink(false);
        // Every buffer the tesselation asks for goes to the same sink, whatever its argument.
        RenderType renderType = BlockModels.tesselate(level, state, pos, new PoseStack(), b -> sink);
        // Insertion order is face by Direction order, then row, then column; texel indices follow
        // it.
        Map<Integer, Texel> texels = texels(sink);
        return new BlockSkin(
                texels.values().stream().map(t -> t.geometry).toList(),
                texels.values().stream().map(t -> t.colorLight).toList(),
                renderType);
    }

    /**
     * Captures the block's full model on its own, taking each texel from the in-world render where that
     * render covers it.
     */
    public static BlockSkin whole(BlockState state, BlockPos pos, ClientLevel level) {
        QuadSink inWorld = new QuadSink(false);
        RenderType renderType = BlockModels.tesselate(level, state, pos, new PoseStack(), b -> inWorld);
        QuadSink alone = new QuadSink(false);
        BlockModels.tesselateAlone(level, state, pos, new PoseStack(), b -> alone);
        Map<Integer, Texel> seen = texels(inWorld);
        List<float[]> geometry = new ArrayList<>();
        List<int[]> colorLight = new ArrayList<>();
        // Texels the in-world render also covers take its version; the rest come from the model alone.
        for (var e : texels(alone).entrySet()) {
            // Iteration runs over the model-alone texels only, so the result follows their order.
            // A texel that only the in-world render has is left out.
            Texel t = seen.getOrDefault(e.getKey(), e.getValue());
            geometry.add(t.geometry);
            colorLight.add(t.colorLight);
        }
        return new BlockSkin(geometry, colorLight, renderType);
    }

    /** One block face's texel: its lifted geometry and its packed {colour, light}. */
    private record Texel(float[] geometry, int[] colorLight) {}

    /**
     * One pass over all quads per direction. A direction with no quads adds nothing.
     */
    private static Map<Integer, Texel> texels(QuadSink sink) {
        Map<Integer, Texel> texels = new LinkedHashMap<>();
        for (Direction face : Direction.values()) {
            List<Integer> quads = new ArrayList<>();
            for (int q = 0; q < sink.quadCount(); q++)
                if (sink.facing(q) == face) quads.add(q);
            if (!quads.isEmpty()) addFace(face, quads, sink, texels);
        }
        return texels;
    }

    /**
     * Samples one face on a 16x16 grid, keeping at each texel the quad that reaches farthest outward.
     */
    private static void addFace(Direction face, List<Integer> quads, QuadSink sink, Map<Integer, Texel> texels) {
        // Axis ordinal gives the depth axis. a and b are the two in-plane axes: an X face samples
        // (z, y), a Y face (x, z), a Z face (x, y).
        int depth = face.getAxis().ordinal();
        int a = depth == 0 ? 2 : 0, b = depth == 1 ? 2 : 1;
        float outward = face.getAxisDirection().getStep();
        for (int j = 0; j < GRID; j++) for (int i = 0; i < GRID; i++) {
            // Sample points are texel centres in 0..1 block space: column 0 gives 0.03125, column
            // 15 gives 0.96875.
            float pa = (i + 0.5f) * TEXEL, pb = (j + 0.5f) * TEXEL;
            int hitQ = -1; float hitS = 0, hitT = 0, hitD = 0;
            for (int q : quads) {
                float[] st = sink.locate(q, a, b, pa, pb);
                if (st == null) continue;
                float dist = sink.posAt(q, st[0], st[1], depth);
                // Keeps the quad reaching farther along the face's outward direction. Multiplying
                // by outward flips the test on negative faces, so on a DOWN face the lower depth
                // wins. The strict comparison lets a tie keep the earlier quad.
                if (hitQ >= 0 && !(dist * outward > hitD * outward)) continue;
                hitQ = q; hitS = st[0]; hitT = st[1]; hitD = dist;
            }
            // A grid cell no quad of this face covers adds no texel, so a skin can hold fewer than
            // 6 * 256 texels.
            if (hitQ < 0) continue;
            float[] t = new float[14];
            t[a] = pa - 0.5f; t[b] = pb - 0.5f; t[depth] = hitD - 0.5f;
            // Tangent lies along a, bitangent along b and normal along depth, each one texel long;
            // the normal takes the face's sign. The array is 14 long, so these texels carry no uv
            // gradient.
            t[3 + a] = TEXEL; t[6 + b] = TEXEL; t[9 + depth] = outward * TEXEL;
            t[12] = sink.uvAt(hitQ, hitS, hitT, 0); t[13] = sink.uvAt(hitQ, hitS, hitT, 1);
            // The key (face * 16 + j) * 16 + i is unique per face, row and column, 0..1535. For
            // example, face 1, row 2, column 3 gives (16 + 2) * 16 + 3 = 291. Skins built from two
            // renders are matched by it.
            texels.put((face.ordinal() * GRID + j) * GRID + i, new Texel(t, new int[]{sink.colorAt(hitQ, hitS, hitT), sink.lightAt(hitQ, hitS, hitT)}));
        }
    }
}
