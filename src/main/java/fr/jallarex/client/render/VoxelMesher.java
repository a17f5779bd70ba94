package fr.jallarex.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fr.jallarex.client.disguise.BlockSkin;
import fr.jallarex.client.swarm.BlockSwarm;
import fr.jallarex.client.swarm.BodyFrame;
import fr.jallarex.client.swarm.Shapeshift;
import fr.jallarex.client.swarm.Swarm;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Lays out voxel cubes (a centre plus a half-axis frame) and emits their faces as quads. All scratch state is
 * instance fields, so emission allocates nothing.
 */
final class VoxelMesher {
    /** Relative half-depth of a fully pinned voxel: a thin tile rather than a cube. */
    private static final float PINNED_THICKNESS = 0.02f;

    /** Centre of the cube being emitted. */
    private final float[] center = new float[3];

    /**
     * Packed half-axes: u at 0..2, v at 3..5 and n at 6..8. Corners sit at centre plus or minus
     * each triple, so a half-axis of 0.5 spans one unit.
     */
    private final float[] axes = new float[9];
    /**
     * Only entries 0, 2, 4, 6 and 8 are ever written. The others keep their initial zero, so this
     * is always a yaw about y.
     */
    private final float[] boatAxes = new float[9];
    /** The climb frame scratch, written fresh per climbing voxel. */
    private final float[] climbFrame = new float[9];

    private final float[] wingFrame = new float[9];
    /** Wing-frame half-extent + centre, stashed so split layers re-orient onto their own facet. */
    private float wingHalf;

    /**
     * Written by layoutVoxel only when the wing share is positive; layoutWingSplit reads it along
     * with wingHalf.
     */
    private final float[] wingCenter = new float[3];
    /**
     * Unscaled body-frame axes of the current voxel, filled by loadBaseAxes.
     */
    private final float[] base = new float[9];
    /** Per-vertex scratch, so emitted quads allocate nothing. */
    private final Vector3f corner = new Vector3f();

    private final Vector3f normal = new Vector3f();
    /** Lights every face with an upward normal. */
    private boolean normalsUp;

    /**
     * Texture-coordinate spans along the cube's u and v half-axes, so a tiled face samples across the texel it
     * covers. Zero on all four means a single texture coordinate per face.
     */
    private float spanUu, spanUv, spanVu, spanVv;

    /** Pose applied to emitted positions and normals; null emits them untransformed. */
    @Nullable
    private Matrix4f pose;

    /**
     * Always set together with pose, so emitFace reads it only when pose is non-null.
     */
    @Nullable
    private Matrix3f normalMatrix;
    /** Multiplies every emitted position. */
    private float towardCamera = 1f;

    /** Emits in the world view's current pose, if one is set. */
    void inWorld() {
        PoseStack.Pose view = WorldView.rotation();
        this.pose = view != null ? view.pose() : null;
        this.normalMatrix = view != null ? view.normal() : null;
        // inWorld resets the factor to 1, but inHand leaves it as it was.
        this.towardCamera = 1f;
    }

    /**
     * Applied to positions before the pose transforms them, and kept until the next inWorld.
     */
    void towardCamera(float factor) {
        this.towardCamera = factor;
    }

    /**
     * Sizes and orients one carried voxel: it eases from its loose position and fill onto its pinned texel, and its
     * spin fades out as it pins.
     */
    void layoutCarriedVoxel(int k, BlockSwarm cell, float phase, float carrierY, float carrierZ) {
        // Pin progress: 0 draws the loose position and fill, 1 draws the pinned texel at full size
        // and thinnest depth.
        float t = cell.pin[k];
        center[0] = Mth.lerp(t, cell.px[k], cell.pinnedX(k)) + phase;
        center[1] = Mth.lerp(t, cell.py[k], cell.pinnedY(k)) + carrierY;
        center[2] = Mth.lerp(t, cell.pz[k], cell.pinnedZ(k)) + carrierZ;
        // r0 of 0 gives 0.85 times the loose fill and r0 of 1 gives 1.15 times.
        float drawScale = cell.looseFill * (0.85f + 0.3f * cell.r0[k]);
        spanVv = spanVu = spanUv = spanUu = 0f;
        onPixel(cell.skin, k, Mth.lerp(t, drawScale, 1f) * 0.5f * cell.scale[k], t);
        // Spin fades as the voxel pins. The threshold skips the trigonometry when the angle is
        // negligible.
        float spin = cell.spin[k] * (1f - t);
        if (Math.abs(spin) > 1.0e-4f) {
            float cos = Mth.cos(spin), sin = Mth.sin(spin);
            for (int i = 0; i < 3; i++) rotate(i * 3, cell.spinX[k], cell.spinY[k], cell.spinZ[k], cos, sin);
        }
    }

    /**
     * Places one preview tile on texel {@code i} of the block skin, oriented by the texel's frame and sized by
     * {@code factor}.
     */
    void layoutPreviewTile(BlockSkin skin, int i, float factor, float phase, float carrierY, float carrierZ) {
        // Start slightly behind the printed surface (along -n); onPixel then moves the cube onto the texel plane.
        float along = 0.15f;
        // With along at 0.15 the centre starts 0.35 behind the texel. onPixel then adds 0.5 along
        // n, so the outer face ends 0.15 out along n.
        center[0] = skin.x[i] + skin.nx[i] * (along - 0.5f) + phase;
        center[1] = skin.y[i] + skin.ny[i] * (along - 0.5f) + carrierY;
        center[2] = skin.z[i] + skin.nz[i] * (along - 0.5f) + carrierZ;
        spanVv = spanVu = spanUv = spanUu = 0f;
        onPixel(skin, i, factor * 0.5f, 1f);
    }

    /** Emits in the given hand pose. */
    void inHand(PoseStack.Pose pose) {
        // towardCamera is left as the last call set it.
        this.pose = pose.pose();
        this.normalMatrix = pose.normal();
    }

    /** Places a cube on pixel {@code k} of the body frame, with every half-axis scaled by {@code dissolveScale}. */
    void layoutPixel(int k, BodyFrame frame, float dissolveScale, float phase, float carrierY, float carrierZ) {
        center[0] = frame.cx[k] + phase;
        center[1] = frame.cy[k] + carrierY;
        center[2] = frame.cz[k] + carrierZ;
        axes[0] = frame.ux[k] * dissolveScale;
        axes[1] = frame.uy[k] * dissolveScale;
        axes[2] = frame.uz[k] * dissolveScale;
        axes[3] = frame.vx[k] * dissolveScale;
        axes[4] = frame.vy[k] * dissolveScale;
        axes[5] = frame.vz[k] * dissolveScale;
        axes[6] = frame.nx[k] * dissolveScale;
        axes[7] = frame.ny[k] * dissolveScale;
        axes[8] = frame.nz[k] * dissolveScale;
    }

    /** A cube at an explicit centre with explicit half-axes. */
    void layoutFree(float cx, float cy, float cz, float[] basis) {
        center[0] = cx;
        center[1] = cy;
        center[2] = cz;
        // basis must hold at least 9 floats. Its values are copied, and the array is not kept.
        System.arraycopy(basis, 0, axes, 0, 9);
    }

    /** Emits the six faces of the cube most recently laid out. */
    void emitCube(VertexConsumer consumer, float u, float v, int color, int overlay, int light) {
        // Always emits with a single texture coordinate per face.
        emitCube(consumer, u, v, color, overlay, light, false);
    }

    private void emitCube(VertexConsumer consumer, float u, float v, int color, int overlay, int light,
            boolean wrapU) {
        // Axis 2 is the n half-axis, so its +1 face is the outer face.
        for (int axis = 0; axis < 3; axis++) {
            // Only the faces along the normal axis spread their texture coordinates across the texel.
            boolean top = wrapU && axis == 2;
            emitFace(consumer, axis, -1, u, v, color, overlay, light, top);
            emitFace(consumer, axis, 1, u, v, color, overlay, light, top);
        }
    }

    /** Emits one block voxel with its texel's colour and light. */
    void emitBlockVoxel(VertexConsumer consumer, BlockSkin skin, int i, int overlay) {
        normalsUp = skin.normalsUp;
        // Spreads the texture only when the last layout set nonzero spans.
        emitCube(consumer, skin.u[i], skin.v[i], skin.color[i], overlay, skin.light[i],
                spanUu != 0f || spanUv != 0f || spanVu != 0f || spanVv != 0f);
        // Reset so later emissions light each face by its own normal.
        normalsUp = false;
    }

    /** Emits one carried voxel with the caller's colour and light. */
    void emitCarriedVoxel(VertexConsumer consumer, BlockSkin skin, int texel, int color, int light) {
        normalsUp = skin.normalsUp;
        emitCube(consumer, skin.u[texel], skin.v[texel], color, OverlayTexture.NO_OVERLAY, light,
                spanUu != 0f || spanUv != 0f || spanVu != 0f || spanVv != 0f);
        normalsUp = false;
    }

    /** Emits only the outer face of a split voxel, with its texture spread across the texel. */
    void emitSplitVoxel(VertexConsumer consumer, BlockSkin skin, int texel, int overlay) {
        normalsUp = skin.normalsUp;
        // Axis 2 with sign +1 is the outer face along the texel normal.
        emitFace(consumer, 2, 1, skin.u[texel], skin.v[texel], skin.color[texel], overlay, skin.light[texel], true);
        normalsUp = false;
    }

    /**
     * Places a block voxel's cube, orientation included: anchored voxels take their texel's frame, others the body
     * frame's.
     */
    void layoutBlockVoxel(
            int k,
            Swarm swarm,
            BodyFrame frame,
            BlockSkin skin,
            int i,
            boolean anchored,
            float dissolveScale,
            float phase,
            float carrierY,
            float carrierZ) {
        float drawScale;
        // Only anchored voxels flush. The draw position follows whichever of pin and flush is
        // further along.
        float flush = anchored ? swarm.blockFlush[k] : 0f;
        float t = Math.max(swarm.pin[k], flush);
        center[0] = Mth.lerp(t, swarm.px[k], swarm.tx[k]) + phase;
        center[1] = Mth.lerp(t, swarm.py[k], swarm.ty[k]) + carrierY;
        center[2] = Mth.lerp(t, swarm.pz[k], swarm.tz[k]) + carrierZ;
        // Anchored voxels grow from a smaller cube up to the full texel as they flush.
        float textureSize = 0.7f + 0.3f * flush;
        // flush 0 gives 0.7 of the texel and flush 1 gives the full texel, for example 0.5
        // half-extent at scale 1 and no dissolve.
        drawScale = textureSize * 0.5f * swarm.scale[k] * dissolveScale;
        spanVv = spanVu = spanUv = spanUu = 0f;
        if (anchored) {
            onPixel(skin, i, drawScale, flush);
        } else {
            // Unanchored voxels keep full depth and an unshifted centre on the body frame.
            axes[0] = frame.ux[k] * drawScale;
            axes[1] = frame.uy[k] * drawScale;
            axes[2] = frame.uz[k] * drawScale;
            axes[3] = frame.vx[k] * drawScale;
            axes[4] = frame.vy[k] * drawScale;
            axes[5] = frame.vz[k] * drawScale;
            axes[6] = frame.nx[k] * drawScale;
            axes[7] = frame.ny[k] * drawScale;
            axes[8] = frame.nz[k] * drawScale;
        }
        float spin = swarm.spin[k] * (1f - t);
        if (Math.abs(spin) > 1.0e-4f) {
            float cos = Mth.cos(spin), sin = Mth.sin(spin);
            for (int d = 0; d < 3; d++) rotate(d * 3, swarm.spinX[k], swarm.spinY[k], swarm.spinZ[k], cos, sin);
        }
    }

    /**
     * Places one tile of a split voxel: offset from the anchor texel towards texel {@code i} and scaled, both by
     * {@code split}.
     */
    void layoutSplitVoxel(
            int k,
            Swarm swarm,
            BlockSkin skin,
            int anchor,
            int i,
            float split,
            float dissolveScale,
            float phase,
            float carrierY,
            float carrierZ) {
        float flush = swarm.blockFlush[k];
        float t = Math.max(swarm.pin[k], flush);
        // Each offset is the difference between the inner points (x − 0.5 n) of texel i and the
        // anchor, scaled by split. At split 0 every tile collapses onto the anchor with zero size.
        center[0] = Mth.lerp(t, swarm.px[k], swarm.tx[k]) + phase + ((skin.x[i] - skin.nx[i] * 0.5f) - (skin.x[anchor]
                - skin.nx[anchor] * 0.5f)) * split;
        center[1] = Mth.lerp(t, swarm.py[k], swarm.ty[k]) + carrierY + ((skin.y[i] - skin.ny[i] * 0.5f) - (skin.y[anchor]
                - skin.ny[anchor] * 0.5f)) * split;
        center[2] = Mth.lerp(t, swarm.pz[k], swarm.tz[k]) + carrierZ + ((skin.z[i] - skin.nz[i] * 0.5f) - (skin.z[anchor]
                - skin.nz[anchor] * 0.5f)) * split;
        onPixel(skin, i, (0.7f + 0.3f * flush) * 0.5f * swarm.scale[k] * dissolveScale * split, flush);
    }

    /**
     * Shared texel layout: orients the cube on texel {@code i}'s frame with half-extent {@code halfExtent}, thinning
     * its depth towards {@link #PINNED_THICKNESS} as {@code depth} goes to 1, and sets the texture spans.
     */
    private void onPixel(BlockSkin skin, int i, float halfExtent, float depth) {
        // depth 0 keeps the full half-extent, and depth 1 leaves 0.02 of it. For example, 0.5
        // becomes 0.01.
        float burial = halfExtent * Mth.lerp(depth, 1f, PINNED_THICKNESS);
        axes[0] = skin.ux[i] * halfExtent;
        axes[1] = skin.uy[i] * halfExtent;
        axes[2] = skin.uz[i] * halfExtent;
        axes[3] = skin.vx[i] * halfExtent;
        axes[4] = skin.vy[i] * halfExtent;
        axes[5] = skin.vz[i] * halfExtent;
        axes[6] = skin.nx[i] * burial;
        axes[7] = skin.ny[i] * burial;
        axes[8] = skin.nz[i] * burial;
        // Shift the centre so the outer face lands on the texel plane whatever the depth.
        center[0] += skin.nx[i] * 0.5f - axes[6];
        center[1] += skin.ny[i] * 0.5f - axes[7];
        center[2] += skin.nz[i] * 0.5f - axes[8];
        // Corners sit at ±1 along u and v, so half of each derivative spreads the coordinates over
        // the texel's full span.
        spanUu = skin.duU[i] * 0.5f;
        spanUv = skin.dvU[i] * 0.5f;
        spanVu = skin.duV[i] * 0.5f;
        spanVv = skin.dvV[i] * 0.5f;
    }

    /**
     * Uses the current body frame, or during a shapeshift a blend from the source frame's texel
     * toward it. A blend of 1 or no shift leaves the current frame.
     */
    private void loadBaseAxes(int k, Swarm swarm, BodyFrame frame) {
        base[0] = frame.ux[k];
        base[1] = frame.uy[k];
        base[2] = frame.uz[k];
        base[3] = frame.vx[k];
        base[4] = frame.vy[k];
        base[5] = frame.vz[k];
        base[6] = frame.nx[k];
        base[7] = frame.ny[k];
        base[8] = frame.nz[k];
        Shapeshift shift = swarm.shift;
        if (shift == null || shift.blend[k] >= 1f) return;
        float b = shift.blend[k];
        BodyFrame from = shift.from;
        int s = shift.source[k];
        base[0] = Mth.lerp(b, from.ux[s], base[0]);
        base[1] = Mth.lerp(b, from.uy[s], base[1]);
        base[2] = Mth.lerp(b, from.uz[s], base[2]);
        base[3] = Mth.lerp(b, from.vx[s], base[3]);
        base[4] = Mth.lerp(b, from.vy[s], base[4]);
        base[5] = Mth.lerp(b, from.vz[s], base[5]);
        base[6] = Mth.lerp(b, from.nx[s], base[6]);
        base[7] = Mth.lerp(b, from.ny[s], base[7]);
        base[8] = Mth.lerp(b, from.nz[s], base[8]);
    }

    /**
     * Starts from the idle pixel-to-cube size set by form, then blends toward the cube, boat,
     * climb and wing layouts in that order. Each blend works on the previous result, so a later
     * layout wins where shares overlap.
     */
    void layoutVoxel(int k, Swarm swarm, BodyFrame frame, float dissolveScale, float phase, float carrierY,
            float carrierZ) {
        float pin = swarm.pin[k];
        float f = swarm.form[k];
        loadBaseAxes(k, swarm, frame);
        // For example, r0 of 0.5 and scale 1 give 0.78.
        float idleM = 0.78f * (0.85f + 0.3f * swarm.r0[k]) * swarm.scale[k];
        // form 0 fills the whole texel (half-extent 0.5), and form 1 shrinks it to idleM.
        float idle = Mth.lerp(f, 1f, idleM) * 0.5f * dissolveScale;
        // form 0 gives a thin tile, and form 1 a cube as deep as it is wide.
        float idleN = idle * Mth.lerp(f, PINNED_THICKNESS, 1f);
        for (int i = 0; i < 6; i++) axes[i] = base[i] * idle;
        for (int i = 6; i < 9; i++) axes[i] = base[i] * idleN;
        // Blend weights towards the cube, boat, climb and wing layouts.
        float cube = swarm.cubeShare[k];
        float water = swarm.waterShare[k];
        float climb = swarm.climbShare[k];
        if (climb > 0f) {
            // Only voxels that have nearly reached their target take the climb frame (smoothstep on distance).
            float ex = swarm.px[k] - swarm.tx[k], ey = swarm.py[k] - swarm.ty[k], ez = swarm.pz[k] - swarm.tz[k];
            // A distance of 0.04 or less gives 1, and 0.34 or more gives 0.
            float cling = Mth.clamp(
                    1f - (Mth.sqrt(ex * ex + ey * ey + ez * ez) - 0.04f) / 0.3f,
                    0f,
                    1f);
            climb *= cling * cling * (3f - 2f * cling);
        }
        float wing = swarm.wingShare[k];
        // The strongest layout share decides how far the cube is pulled forward from behind its
        // surface. A share of 1 centres it on the target.
        float bury = Math.max(Math.max(Math.max(cube, water), climb), wing);
        // Pixel voxels sit behind their surface; the other layouts centre the cube on the target.
        center[0] = Mth.lerp(pin, swarm.px[k], swarm.tx[k]) + phase - axes[6] * (1f - bury);
        center[1] = Mth.lerp(pin, swarm.py[k], swarm.ty[k]) + carrierY - axes[7] * (1f - bury);
        center[2] = Mth.lerp(pin, swarm.pz[k], swarm.tz[k]) + carrierZ - axes[8] * (1f - bury);
        if (cube > 0f) {
            // 0.92 leaves an 8% gap between neighbouring cubes.
            float half = swarm.cubeLayout.spacing * 0.92f * 0.5f * swarm.scale[k] * dissolveScale;
            for (int i = 0; i < 9; i++) {
                // Indices 0, 4 and 8 are the diagonal, so the target is an axis-aligned cube.
                float aim = (i % 4 == 0) ? half : 0f;
                axes[i] += (aim - axes[i]) * cube;
            }
        }
        if (water > 0f) {
            float half = swarm.boatSpacing() * 0.92f * 0.5f * swarm.scale[k] * dissolveScale;
            // Yaw about y: u is (cos, 0, sin), v is (0, 1, 0) and n is (−sin, 0, cos), all scaled
            // by half.
            float su = Mth.sin(swarm.boatYaw()) * half, cu = Mth.cos(swarm.boatYaw()) * half;
            boatAxes[0] = cu;
            boatAxes[2] = su;
            boatAxes[4] = half;
            boatAxes[6] = -su;
            boatAxes[8] = cu;
            for (int i = 0; i < 9; i++) axes[i] += (boatAxes[i] - axes[i]) * water;
        }
        if (climb > 0f) {
            // 1.15 makes neighbouring climb cubes overlap.
            float half = swarm.climbSpacing() * 1.15f * 0.5f * swarm.scale[k] * dissolveScale;
            swarm.climbFrame(k, climbFrame);
            for (int i = 0; i < 9; i++) axes[i] += (climbFrame[i] * half - axes[i]) * climb;
        }
        if (wing > 0f) {
            // Length of the body u axis times the idle scale, so a wing cube keeps the voxel's
            // idle width.
            wingHalf = Mth.sqrt(base[0] * base[0] + base[1] * base[1] + base[2] * base[2]) * idle;
            swarm.wingFrame(k, wingFrame);
            for (int i = 0; i < 9; i++) {
                // The n axis is held at 0.75 of the half-width, so wing cubes are slightly flat.
                float target = wingFrame[i] * wingHalf * (i >= 6 ? 0.75f : 1f);
                axes[i] += (target - axes[i]) * wing;
            }
            // Taken after every centre offset. Spin below touches only the axes, so split cubes
            // share this centre.
            wingCenter[0] = center[0];
            wingCenter[1] = center[1];
            wingCenter[2] = center[2];
        }
        // Pinning, boat and climb damp the spin. Cube and wing layouts keep it.
        float spin = swarm.spin[k] * (1f - pin) * (1f - Math.max(water, climb));
        if (Math.abs(spin) > 1.0e-4f) {
            float cos = Mth.cos(spin), sin = Mth.sin(spin);
            for (int i = 0; i < 3; i++) rotate(i * 3, swarm.spinX[k], swarm.spinY[k], swarm.spinZ[k], cos, sin);
        }
    }

    /**
     * Wing split cubes: the stashed wing centre plus the per-voxel offset, re-oriented onto the facet this split cube
     * lands in and scaled by the split progress.
     */
    void layoutWingSplit(int k, Swarm swarm, int facet, float[] offset) {
        // Must follow a layoutVoxel call for voxel k with a positive wing share, which sets
        // wingCenter and wingHalf. A grow of 0 gives a zero-size cube at the wing centre.
        float grow = swarm.wingSplit(k);
        center[0] = wingCenter[0] + offset[0] * grow;
        center[1] = wingCenter[1] + offset[1] * grow;
        center[2] = wingCenter[2] + offset[2] * grow;
        swarm.wingPlaceFrame(k, facet, wingFrame);
        float half = wingHalf * grow;
        for (int i = 0; i < 9; i++) axes[i] = wingFrame[i] * half * (i >= 6 ? 0.75f : 1f);
    }

    /**
     * Scales the half-axes of the cube most recently laid out.
     */
    void grow(float scale) {
        for (int i = 0; i < 9; i++) {
            axes[i] *= scale;
        }
    }

    /**
     * Places a leftover voxel of a shapeshift, oriented on the frame it came from.
     */
    void layoutLeftover(int i, Shapeshift shift, float phase, float carrierY, float carrierZ) {
        BodyFrame from = shift.from;
        int s = shift.leftSource[i];
        float f = shift.leftForm[i];
        // Same idle sizing as layoutVoxel, with a fixed 0.78 in place of the r0 factor and no
        // dissolve scale.
        float idle = Mth.lerp(f, 1f, 0.78f) * 0.5f * shift.leftScale[i];
        float idleN = idle * Mth.lerp(f, PINNED_THICKNESS, 1f);
        axes[0] = from.ux[s] * idle;
        axes[1] = from.uy[s] * idle;
        axes[2] = from.uz[s] * idle;
        axes[3] = from.vx[s] * idle;
        axes[4] = from.vy[s] * idle;
        axes[5] = from.vz[s] * idle;
        axes[6] = from.nx[s] * idleN;
        axes[7] = from.ny[s] * idleN;
        axes[8] = from.nz[s] * idleN;
        // Always fully pushed behind the surface along n, since leftovers take no layout share.
        center[0] = shift.lpx[i] + phase - axes[6];
        center[1] = shift.lpy[i] + carrierY - axes[7];
        center[2] = shift.lpz[i] + carrierZ - axes[8];
        float spin = shift.leftSpin[i];
        if (Math.abs(spin) > 1.0e-4f) {
            float cos = Mth.cos(spin), sin = Mth.sin(spin);
            for (int a = 0; a < 3; a++)
                rotate(a * 3, shift.leftSpinX[i], shift.leftSpinY[i], shift.leftSpinZ[i], cos, sin);
        }
    }

    /**
     * Rodrigues rotation of the axis triple starting at {@code at}, in place, about a unit axis.
     */
    private void rotate(int at, float ax, float ay, float az, float cos, float sin) {
        // The axis must have unit length, or the result is scaled and skewed.
        float ux = axes[at], uy = axes[at + 1], uz = axes[at + 2];
        float dot = (ax * ux + ay * uy + az * uz) * (1f - cos);
        axes[at] = ux * cos + (ay * uz - az * uy) * sin + ax * dot;
        axes[at + 1] = uy * cos + (az * ux - ax * uz) * sin + ay * dot;
        axes[at + 2] = uz * cos + (ax * uy - ay * ux) * sin + az * dot;
    }

    /**
     * One face as a quad, skipped when it faces away from the viewer. The face normal and corner order are flipped
     * together when the frame is mirrored. {@code spread} spans the texture coordinates across the texel instead of
     * using one coordinate for the whole face.
     */
    private void emitFace(
            VertexConsumer consumer,
            int axis,
            int sign,
            float u,
            float v,
            int color,
            int overlay,
            int light,
            boolean spread) {
        // The face's in-plane axes are the next two cyclically: axis 0 uses 1 and 2, axis 1 uses 2
        // and 0, axis 2 uses 0 and 1.
        int i = axis * 3, j = ((axis + 1) % 3) * 3, k = ((axis + 2) % 3) * 3;
        float nx = axes[i] * sign, ny = axes[i + 1] * sign, nz = axes[i + 2] * sign;
        float iax = axes[j], iay = axes[j + 1], iaz = axes[j + 2];
        float jax = axes[k], jay = axes[k + 1], jaz = axes[k + 2];
        // The cross product of the in-plane axes gives the face normal, up to sign.
        float cx = iay * jaz - iaz * jay;
        float cy = iaz * jax - iax * jaz;
        float cz = iax * jay - iay * jax;
        // Negative when this face's frame is left-handed, which depends on the sign and on
        // mirroring. Both the normal and the corner order are reversed.
        boolean flip = cx * nx + cy * ny + cz * nz < 0f;
        if (flip) {
            cx = -cx;
            cy = -cy;
            cz = -cz;
        }
        float px = center[0] + nx, py = center[1] + ny, pz = center[2] + nz;
        // The epsilon keeps a zero-size face from dividing by zero.
        float nl = (float) Math.sqrt(cx * cx + cy * cy + cz * cz) + 1e-9f;
        normal.set(cx / nl, cy / nl, cz / nl);
        // At this point corner holds the face centre, used only for the cull test.
        corner.set(px, py, pz).mul(towardCamera);
        if (pose != null) {
            pose.transformPosition(corner);
            normal.mul(normalMatrix);
        }
        // Back-face cull: the face's centre and normal point the same way from the viewer.
        if (normal.dot(corner) >= 0f) return;
        // Applied after culling, so culling still uses the real face normal.
        if (normalsUp) {
            normal.set(0f, 1f, 0f);
            if (pose != null) normal.mul(normalMatrix);
        }
        for (int c = 0; c < 4; c++) {
            // The reversed corner order keeps the winding consistent with the flipped normal.
            int s = flip ? 3 - c : c;
            // Corners 0 to 3 go round the square at (−1,−1), (1,−1), (1,1) and (−1,1) in units of
            // the two half-axes.
            float sa = (s != 1 && s != 2) ? -1f : 1f;
            float sb = (s >= 2) ? 1f : -1f;
            corner.set(px + iax * sa + jax * sb, py + iay * sa + jay * sb, pz + iaz * sa + jaz * sb).mul(towardCamera);
            if (pose != null) {
                pose.transformPosition(corner);
            }
            float cu = spread ? u + spanUu * sa + spanVu * sb : u;
            float cv = spread ? v + spanUv * sa + spanVv * sb : v;
            consumer.addVertex(corner.x, corner.y, corner.z, color, cu, cv, overlay, light, normal.x, normal.y,
                    normal.z);
        }
    }
}
