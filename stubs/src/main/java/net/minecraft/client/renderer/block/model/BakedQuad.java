// Stand-in for the host class net.minecraft.client.renderer.block.model.BakedQuad: not rebuilt; only what the mod calls.
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.core.Direction;

/** Four corners (x, y, z each) with their uv, counter-clockwise seen from the side the face looks to. */
public record BakedQuad(float[] positions, float[] uvs, Direction direction, MaterialInfo materialInfo) {
    // Corner i of a face, as bits x<<2 | y<<1 | z (1 = the box's max on that axis), by Direction ordinal.
    private static final int[][] CORNERS = {
        {1, 0, 4, 5}, {2, 3, 7, 6}, {6, 4, 0, 2}, {3, 1, 5, 7}, {2, 0, 1, 3}, {7, 5, 4, 6}};

    public float x(int i) {
        return positions[i * 3];
    }

    public float y(int i) {
        return positions[i * 3 + 1];
    }

    public float z(int i) {
        return positions[i * 3 + 2];
    }

    public float u(int i) {
        return uvs[i * 2];
    }

    public float v(int i) {
        return uvs[i * 2 + 1];
    }

    /** Corner i (0-3) of the {@code face} side of a box: bits x<<2 | y<<1 | z, 1 for the max. Corner 0 is the texture's top left. */
    public static int corner(Direction face, int i) {
        return CORNERS[face.ordinal()][i];
    }

    /** The {@code face} side of the box, with the uv rectangle (u0, v0)-(u1, v1). */
    public static BakedQuad face(Direction face, float[] min, float[] max, float u0, float v0, float u1, float v1,
                                 ChunkSectionLayer layer) {
        float[] positions = new float[12];
        for (int i = 0; i < 4; i++) {
            int c = corner(face, i);
            positions[i * 3] = (c & 4) != 0 ? max[0] : min[0];
            positions[i * 3 + 1] = (c & 2) != 0 ? max[1] : min[1];
            positions[i * 3 + 2] = (c & 1) != 0 ? max[2] : min[2];
        }
        return new BakedQuad(positions, new float[] {u0, v0, u0, v1, u1, v1, u1, v0}, face, new MaterialInfo(layer));
    }

    public record MaterialInfo(ChunkSectionLayer layer) {
    }
}
