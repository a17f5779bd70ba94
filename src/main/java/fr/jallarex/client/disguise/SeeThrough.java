package fr.jallarex.client.disguise;

import com.mojang.blaze3d.vertex.PoseStack;

import fr.jallarex.client.render.mc26.BlockModels;
import fr.jallarex.client.swarm.SkinPixels;
import fr.jallarex.power.SwarmSqueeze;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Finds the openings in a layer of blocks as they are drawn: a point is covered where a model face
 * on that plane shows an opaque enough atlas pixel, or where the block's shape contains it when
 * there is no such face.
 */
public final class SeeThrough {

    // Atlas alpha from which a pixel counts as covering.
    private static final int MIN_ALPHA = 0b00011010;

    private SeeThrough() {
    }

    public static void warmUp() {
        // Touches the block atlas so its pixels are available to later queries.
        SkinPixels.getNow(TextureAtlas.LOCATION_BLOCKS);
    }

    /**
     * Points on the centre plane of block layer {@code layer} along {@code axis}, across the body's
     * extent widened sideways by {@code sideReach}, where nothing covers; packed as {@code x, y, z}
     * triples, or null while the block atlas is not available.
     */
    @Nullable
    public static float[] holes(ClientLevel level, Direction.Axis axis, int layer, AABB body,
                                double sideReach) {
        SkinPixels.Image atlas = SkinPixels.getNow(TextureAtlas.LOCATION_BLOCKS);
        if (atlas == null) {
            return null;
        }
        // Any axis other than X samples sideways along X.
        Direction.Axis sideAxis = axis == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X;
        double sideMin = sideAxis.choose(body.minX, body.minY, body.minZ) - sideReach;
        double sideMax = sideAxis.choose(body.maxX, body.maxY, body.maxZ) + sideReach;

        Map<BlockPos, Cover> cells = new HashMap<>();
        List<Float> out = new ArrayList<>();
        // Sample on the swarm's sixteenth-of-a-block grid.
        for (double side = SwarmSqueeze.gridStart(sideMin); side < sideMax;
             side += SwarmSqueeze.PIXEL) {
            // The ranges are half-open, so a sample at exactly maxY is not taken.
            for (double y = SwarmSqueeze.gridStart(body.minY); y < body.maxY; y += SwarmSqueeze.PIXEL) {
                // Uses floor rather than a cast so negative coordinates fall into the right block:
                // side -0.25 gives s = -1 and a local 0.75.
                int s = Mth.floor(side), h = Mth.floor(y);
                BlockPos pos = axis == Direction.Axis.X
                        ? new BlockPos(layer, h, s) : new BlockPos(s, h, layer);
                // Each block is tesselated once per call, however many samples fall in it.
                Cover cover = cells.computeIfAbsent(pos, p -> Cover.of(level, p, axis, atlas));
                if (!cover.covers((float) (side - s), (float) (y - h))) {
                    // Holes are reported on the layer's centre plane. For example, axis X, layer
                    // 4, side 2.25 and y 65.5 give (4.5, 65.5, 2.25).
                    out.add(axis == Direction.Axis.X ? layer + 0.5f : (float) side);
                    out.add((float) y);
                    out.add(axis == Direction.Axis.X ? (float) side : layer + 0.5f);
                }
            }
        }

        // Always a multiple of three entries, and empty when everything is covered.
        float[] holes = new float[out.size()];
        for (int i = 0; i < holes.length; i++) {
            holes[i] = out.get(i);
        }
        return holes;
    }

    /** What one block puts on the sampled plane: its facing quads, or else its shape boxes. */
    private static final class Cover {
        @Nullable
        private final QuadSink sink;
        private final List<Integer> faces = new ArrayList<>();
        private final List<AABB> outline;   // shape boxes in the block's own frame
        private final int a;
        private final int b;
        private final SkinPixels.Image atlas;

        private Cover(@Nullable QuadSink sink, List<AABB> outline, Direction.Axis axis,
                      SkinPixels.Image atlas) {
            this.sink = sink;
            this.outline = outline;
            this.atlas = atlas;
            // In-plane axes: the horizontal one across axis, then Y.
            a = axis == Direction.Axis.X ? 2 : 0;
            b = 1;
            if (sink == null) {
                return;
            }
            for (int q = 0; q < sink.quadCount(); q++) {
                // Facing comes from written normals here, and only quads whose facing lies along
                // axis can cover the plane.
                if (sink.facing(q).getAxis() == axis) {
                    faces.add(q);
                }
            }
        }

        /**
         * Air covers nothing; blocks not drawn as a model, or whose model has no face along
         * {@code axis}, fall back to their shape; otherwise the model's faces are used.
         */
        static Cover of(ClientLevel level, BlockPos pos, Direction.Axis axis,
                               SkinPixels.Image atlas) {
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) {
                // Air has no boxes and no sink, so covers always returns false for it.
                return new Cover(null, List.of(), axis, atlas);
            }
            if (state.getRenderShape() != RenderShape.MODEL) {
                return new Cover(null, state.getShape(level, pos).toAabbs(), axis, atlas);
            }
            QuadSink sink = new QuadSink(false);
            // Every render type writes into the same sink.
            BlockModels.tesselate(level, state, pos, new PoseStack(), type -> sink);
            Cover cover = new Cover(sink, List.of(), axis, atlas);
            // A model with no face along axis is treated like a block not drawn as a model.
            if (cover.faces.isEmpty()) {
                return new Cover(null, state.getShape(level, pos).toAabbs(), axis, atlas);
            }
            return cover;
        }

        boolean covers(float pa, float pb) {
            // Boxes are tested first with inclusive bounds, so a point exactly on a box edge
            // counts as covered.
            for (AABB box : outline) {
                double lo = a == 0 ? box.minX : box.minZ;
                double hi = a == 0 ? box.maxX : box.maxZ;
                if (pa >= lo && pa <= hi && pb >= box.minY && pb <= box.maxY) {
                    return true;
                }
            }
            if (sink == null) {
                return false;
            }
            for (int q : faces) {
                // A face that does not contain the point is skipped. Any single face whose atlas
                // pixel there reaches MIN_ALPHA covers it.
                float[] st = sink.locate(q, a, b, pa, pb);
                if (st == null) {
                    continue;
                }
                int argb = atlas.at(sink.uvAt(q, st[0], st[1], 0), sink.uvAt(q, st[0], st[1], 1));
                // The unsigned shift reads alpha as 0-255.
                if (argb >>> 24 >= MIN_ALPHA) {
                    return true;
                }
            }
            return false;
        }
    }
}
