package fr.jallarex.client.swarm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * Accumulator the morph writes its quads into, as flat per-quad arrays.
 */
public final class RawQuads {
    /**
     * Per quad: 4 vertices times 3 position floats, 4 times 2 uv floats, one 3-float normal; room
     * for 256 quads at first.
     */
    float[] pos = new float[3072];
    float[] uv = new float[2048];
    float[] normal = new float[768];
    int[] material = new int[256];
    int[] color = new int[256];
    boolean[] glint = new boolean[256];
    int quadCount;

    /**
     * Render type and texture of each material.
     */
    public final List<RenderType> types = new ArrayList<>();
    public final List<Identifier> textures = new ArrayList<>();
    final BitSet covering = new BitSet();
    final BitSet glinting = new BitSet();

    void ensureQuads(int quads) {
        // Capacity is read from normal, which holds 3 floats per quad.
        if (quads <= normal.length / 3) {
            return;
        }
        // Grows to at least double, e.g. asking for 300 of 256 gives 512, keeping existing quads.
        int capacity = Math.max(quads, normal.length / 3 * 2);
        pos = Arrays.copyOf(pos, capacity * 3 * 4);
        uv = Arrays.copyOf(uv, capacity * 2 * 4);
        normal = Arrays.copyOf(normal, capacity * 3);
        material = Arrays.copyOf(material, capacity);
        color = Arrays.copyOf(color, capacity);
        glint = Arrays.copyOf(glint, capacity);
    }

    // Per-material images; an entry stays null until it has been read back
    @Nullable
    SkinPixels.Image[] images = new SkinPixels.Image[0];

    /** False until every image has been read back. */
    public boolean imagesReady() {
        // An empty array counts as ready.
        for (SkinPixels.Image image : images) {
            if (image == null) {
                return false;
            }
        }
        return true;
    }
}
