/*
 * Cuts each outer face of a captured FluidSurface into a grid of flat tiles and packs them as an
 * 18-float BlockSkin with uv gradients, keeping for each tile its source cell and its horizontal
 * distance from the origin. count uses the same per-face divisions as of, so callers can lower the
 * grid until the total fits before building anything. ofWater does that search for still water
 * filling given cells.
 */
package fr.jallarex.client.disguise;

import fr.jallarex.power.FluidSpread;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * A fluid surface cut into a regular grid of flat tiles per outer face, packed as a {@link BlockSkin} with
 * normals up.
 */
public final class FluidSkin {
    /** The tiles, with {@code cellOf[i]} = the tile's {@link FluidSurface} cell and {@code reach[i]} = the
     *  tile centre's horizontal distance from the origin. */
    public final BlockSkin skin;
    public final int[] cellOf;
    public final float[] reach;

    private FluidSkin(BlockSkin skin, int[] cellOf, float[] reach) {
        this.skin = skin; this.cellOf = cellOf; this.reach = reach;
    }

    /**
     * Gives the tile total that of(s, grid) would build, without allocating any tiles, so it is
     * cheap to try for each candidate grid.
     */
    public static int count(FluidSurface s, int grid) {
        int n = 0;
        for (int f = 0; f < s.faces; f++) if (s.outer(f)) n += divisions(s.lengthS(f), grid) * divisions(s.lengthT(f), grid);
        return n;
    }

    public static FluidSkin of(FluidSurface s, int grid) {
        List<float[]> texels = new ArrayList<>();
        List<int[]> colorLight = new ArrayList<>();
        List<Integer> cells = new ArrayList<>();
        for (int f = 0; f < s.faces; f++) {
            if (!s.outer(f)) continue;
            // ds and dt are one tile's step in the face's 0..1 parameters; a face 0.5 long at grid
            // 16 gets 8 columns, so ds = 0.125.
            int cols = divisions(s.lengthS(f), grid), rows = divisions(s.lengthT(f), grid);
            float ds = 1F / cols, dt = 1F / rows;
            float[] outward = {s.facing(f).getStepX(), s.facing(f).getStepY(), s.facing(f).getStepZ()};
            for (int j = 0; j < rows; j++) for (int i = 0; i < cols; i++) {
                float ps = (i + 0.5F) * ds, pt = (j + 0.5F) * dt;
                float[] tile = new float[18];
                tile[0] = s.at(s.x, f, ps, pt);
                tile[1] = s.at(s.y, f, ps, pt);
                tile[2] = s.at(s.z, f, ps, pt);
                // The tangent and bitangent are taken over one tile step, so their lengths serve
                // as the tile's edge lengths.
                tile[3] = s.alongS(s.x, f, pt, ds);
                tile[4] = s.alongS(s.y, f, pt, ds);
                tile[5] = s.alongS(s.z, f, pt, ds);
                tile[6] = s.alongT(s.x, f, ps, dt);
                tile[7] = s.alongT(s.y, f, ps, dt);
                tile[8] = s.alongT(s.z, f, ps, dt);
                // The normal is scaled to the tile's shorter edge.
                float size = Math.min(length(tile, 3), length(tile, 6));
                tile[9] = outward[0] * size;
                tile[10] = outward[1] * size;
                tile[11] = outward[2] * size;
                // Slots 14 to 17 hold the uv gradient, which BlockSkin reads only because the
                // array has 18 entries.
                tile[12] = s.at(s.u, f, ps, pt);
                tile[13] = s.at(s.v, f, ps, pt);
                tile[14] = s.alongS(s.u, f, pt, ds);
                tile[15] = s.alongS(s.v, f, pt, ds);
                tile[16] = s.alongT(s.u, f, ps, dt);
                tile[17] = s.alongT(s.v, f, ps, dt);
                texels.add(tile);
                colorLight.add(new int[]{s.colorAt(f, ps, pt), s.lightAt(f, ps, pt)});
                cells.add(s.cellOf[f]);
            }
        }
        int n = texels.size();
        int[] cellOf = new int[n];
        float[] reach = new float[n];
        // Reach uses only x and z, so tiles at different heights but the same horizontal spot tie.
        for (int i = 0; i < n; i++) { cellOf[i] = cells.get(i); reach[i] = (float) Math.sqrt(texels.get(i)[0] * texels.get(i)[0] + texels.get(i)[2] * texels.get(i)[2]); }
        return new FluidSkin(new BlockSkin(texels, colorLight, /*renderType*/ s.renderType, /*normalsUp*/ true), cellOf, reach);
    }

    /**
     * Tiles a body of still water filling the given cells, at the finest grid that stays within
     * {@code maxTiles}.
     */
    public static BlockSkin ofWater(ClientLevel level, BlockPos origin, List<BlockPos> cells, int maxTiles) {
        FluidState water = Fluids.WATER.getSource(false);
        List<FluidSpread.Cell> sources = new ArrayList<>();
        // Every cell is a water source at step 0.
        for (BlockPos c : cells) sources.add(new FluidSpread.Cell(c, water, 0));
        FluidSurface surface = FluidSurface.capture(level, origin, sources);
        int grid = 16;
        while (grid > 1 && count(surface, grid) > maxTiles) grid--;
        return of(surface, grid).skin;
    }

    private static int divisions(float length, int grid) {
        // Rounds to the nearest whole tile but never below one: length 0.02 at grid 16 gives
        // round(0.32) = 0, raised to 1.
        return Math.max(1, Math.round(length * grid));
    }

    private static float length(float[] v, int i) {
        // Length of the 3-vector starting at index i, here 3 for the tangent or 6 for the
        // bitangent.
        return (float) Math.sqrt(v[i] * v[i] + v[i + 1] * v[i + 1] + v[i + 2] * v[i + 2]);
    }
}
