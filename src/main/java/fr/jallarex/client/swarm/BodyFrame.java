package fr.jallarex.client.swarm;

import java.util.Arrays;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * Structure-of-arrays view of one body part: one slot per kept texel of its quads.
 *
 * <p>The mesh enters as {@link RawQuads}: four corner vertices per quad with per-vertex UVs, a quad
 * normal, a per-quad material, tint and glint flag. Each quad is split into one voxel per texel of
 * its material's image. Pixels whose alpha is below {@link #MIN_ALPHA} are dropped, and so are
 * texels hidden behind quads of a covering material.
 */
public final class BodyFrame {
    private static final float DEFAULT_TEXTURE_SIZE = 64.0F;
    /** Alpha at or above which a pixel is kept. */
    private static final int MIN_ALPHA = 26;
    private static final int WHITE = 0xFFFFFFFF;
    /** How far behind an occluding quad's plane a texel may lie and still be hidden by it. */
    private static final float MAX_COVER_DEPTH = 0.19F;
    /** Depth tolerance within which a texel counts as lying on an occluder's plane. */
    private static final float COPLANAR = 1e-3F;

    /** Parallel per-texel arrays, {@code count} of them in use. */
    public int count;
    public float[] cx = new float[0];
    public float[] cy = new float[0];
    public float[] cz = new float[0];
    public float[] ux = new float[0];
    public float[] uy = new float[0];
    public float[] uz = new float[0];
    public float[] vx = new float[0];
    public float[] vy = new float[0];
    public float[] vz = new float[0];
    public float[] nx = new float[0];
    public float[] ny = new float[0];
    public float[] nz = new float[0];
    /** Texture coordinates of each texel's centre. */
    public float[] texU = new float[0];
    public float[] texV = new float[0];
    /** Material index per texel. */
    public int[] material = new int[0];
    /** Tint per texel, ARGB. */
    public int[] color = new int[0];
    /** Whether the texel is not fully opaque, through its pixel or its tint. */
    public boolean[] seeThrough = new boolean[0];

    /** Render type per material. */
    @Nullable
    public RenderType[] types;
    /** Texture per material. */
    @Nullable
    public Identifier[] textures;
    /** Per-texel glint flag, taken from the texel's quad. */
    public boolean[] glint = new boolean[0];
    /** Whether any texel has {@link #glint}. */
    public boolean anyGlint;
    /** The frame replaced by the last layout change, until {@link #takePrevious} takes it. */
    @Nullable
    private BodyFrame previous;

    // ---- layout key: the raw geometry, not the keep-mask --------------------------------------

    private int layoutQuads = -1;
    private int layoutTexels = -1;
    private SkinPixels.Image[] layoutImages = new SkinPixels.Image[0];
    /** Whether each texel is kept, indexed in raw texel order; reused between rebuilds. */
    private boolean[] keep = new boolean[0];
    /** Whether each texel's pixel is fully opaque, in the same raw texel order as {@link #keep}. */
    private boolean[] opaqueRaw = new boolean[0];

    // ---- per-quad values, set by setupQuad(raw, q) and read by the per-texel writers ----------
    private float ax, ay, az, uA, vA, dux, duy, duz, dvx, dvy, dvz, uMin, vMin, qnx, qny, qnz, texW,
            texH;
    private int cols, rows;
    private int quadMaterial, quadColor;
    @Nullable
    private SkinPixels.Image quadImage;

    /**
     * Rebuilds this frame for {@code raw}. Returns whether the layout changed; if it did, a copy of
     * the frame as it was is kept for {@link #takePrevious}.
     */
    public boolean update(RawQuads raw) {
        // The first pass only sizes the raw grid: every quad setupQuad accepts adds cols * rows
        // texels, kept or not.
        int texels = 0;
        for (int q = 0; q < raw.quadCount; q++)
            if (setupQuad(raw, q)) texels += cols * rows;
        // The layout key compares images and render types by reference, so a new image object
        // forces a rebuild even with the same pixels.
        boolean changed = raw.quadCount != layoutQuads || texels != layoutTexels
                || !sameImages(raw) || !sameTypes(raw);
        if (changed) {
            // Copied before buildLayout, which overwrites count, types and textures; with nothing
            // built yet there is no previous frame.
            previous = count > 0 ? copy() : null;
            buildLayout(raw, texels);
        }

        // Walks quads, rows and columns in the same order as buildLayout, so rawIndex lines up
        // with keep and opaqueRaw; k advances only on kept texels and ends at count.
        int rawIndex = 0;
        int k = 0;
        anyGlint = false;
        for (int q = 0; q < raw.quadCount; q++) {
            if (!setupQuad(raw, q)) continue;
            boolean quadGlint = raw.glint[q];
            anyGlint |= quadGlint;
            for (int j = 0; j < rows; j++)
                for (int i = 0; i < cols; i++) {
                    int texel = rawIndex++;
                    if (!keep[texel]) continue;
                    glint[k] = quadGlint;
                    // The top byte of the ARGB tint is its alpha, so any tint alpha below 255 also
                    // makes the texel see-through.
                    seeThrough[k] = !opaqueRaw[texel] || (quadColor >>> 24) < 255;
                    writeVoxel(k++, i, j);
                }
        }
        return changed;
    }

    // ---- handing a reshape over ---------------------------------------------------------------

    /** Takes the frame replaced by the last layout change, or {@code null}. */
    @Nullable
    public BodyFrame takePrevious() {
        BodyFrame frame = previous;
        previous = null;
        return frame;
    }

    /**
     * Deep-copies the first count entries of each per-texel array; the types and textures arrays
     * are shared.
     */
    private BodyFrame copy() {
        BodyFrame c = new BodyFrame();
        c.ensureCapacity(count);
        c.count = count;
        System.arraycopy(cx, 0, c.cx, 0, count); System.arraycopy(cy, 0, c.cy, 0, count);
        System.arraycopy(cz, 0, c.cz, 0, count); System.arraycopy(ux, 0, c.ux, 0, count);
        System.arraycopy(uy, 0, c.uy, 0, count); System.arraycopy(uz, 0, c.uz, 0, count);
        System.arraycopy(vx, 0, c.vx, 0, count); System.arraycopy(vy, 0, c.vy, 0, count);
        System.arraycopy(vz, 0, c.vz, 0, count); System.arraycopy(nx, 0, c.nx, 0, count);
        System.arraycopy(ny, 0, c.ny, 0, count); System.arraycopy(nz, 0, c.nz, 0, count);
        System.arraycopy(texU, 0, c.texU, 0, count); System.arraycopy(texV, 0, c.texV, 0, count);
        System.arraycopy(material, 0, c.material, 0, count);
        System.arraycopy(color, 0, c.color, 0, count);
        System.arraycopy(glint, 0, c.glint, 0, count);
        System.arraycopy(seeThrough, 0, c.seeThrough, 0, count);
        c.anyGlint = anyGlint;
        // Sharing is enough because buildLayout assigns new arrays instead of filling these.
        c.types = types;
        c.textures = textures;
        // Carried over so height() on the copy normalizes the same way.
        c.heightFrom = heightFrom;
        c.heightTo = heightTo;
        return c;
    }

    private boolean sameImages(RawQuads raw) {
        if (layoutImages.length != raw.images.length) return false;
        for (int m = 0; m < raw.images.length; m++)
            if (layoutImages[m] != raw.images[m]) return false;
        return true;
    }

    private boolean sameTypes(RawQuads raw) {
        // A null types array, before the first build, always counts as a change.
        if (types == null || types.length != raw.types.size()) return false;
        for (int m = 0; m < types.length; m++)
            if (types[m] != raw.types.get(m)) return false;
        return true;
    }

    // ---- reading ------------------------------------------------------------------------------

    /** Height range that {@link #height} normalizes over. */
    private float heightFrom = 0.0F;
    private float heightTo = 1.9F;

    public void setHeightRange(float from, float to) {
        this.heightFrom = from;
        this.heightTo = to;
    }

    /** The voxel's height, normalized over {@link #setHeightRange} and clamped to 0..1. */
    public float height(int k) {
        // With the default range 0..1.9, a voxel at cy 0.95 gives 0.5.
        return Math.min(1.0F, Math.max(0.0F, (cy[k] - heightFrom) / (heightTo - heightFrom)));
    }
    /** Texels hidden by covering quads in the last layout build. */
    public int hiddenByArmor;

    // ---- layout build, resize -----------------------------------------------------------------

    private void buildLayout(RawQuads raw, int texels) {
        layoutQuads = raw.quadCount;
        layoutTexels = texels;
        layoutImages = raw.images.clone();
        // New arrays each rebuild, so a previous frame keeps its own.
        types = raw.types.toArray(new RenderType[0]);
        textures = raw.textures.toArray(new Identifier[0]);
        // The masks only grow; entries past texels are stale and never read.
        if (keep.length < texels) keep = new boolean[texels];
        if (opaqueRaw.length < texels) opaqueRaw = new boolean[texels];

        int rawIndex = 0;
        for (int q = 0; q < raw.quadCount; q++) {
            if (!setupQuad(raw, q)) continue;
            for (int j = 0; j < rows; j++)
                for (int i = 0; i < cols; i++) {
                    // A quad with no image counts as fully opaque.
                    int alpha = quadImage == null ? 0xFF : quadImage.at(texelU(i), texelV(j)) >>> 24;
                    opaqueRaw[rawIndex] = alpha == 0xFF;
                    // With MIN_ALPHA 26, alpha 25 is dropped and 26 kept; only alpha 255 is
                    // opaque.
                    keep[rawIndex++] = alpha >= MIN_ALPHA;
                }
        }

        // Hide texels covered by quads of covering materials, before the kept ones are counted.
        hiddenByArmor = raw.covering.isEmpty() ? 0 : hideCovered(raw, texels);

        // Counted after hiding, so count matches the texels update will write.
        int kept = 0;
        for (int t = 0; t < texels; t++) if (keep[t]) kept++;
        ensureCapacity(kept);
        count = kept;
    }

    /**
     * Collects the quads of covering materials as occluders, then drops every kept texel of another
     * quad that lies on or just behind an occluder's kept texel. Returns the number of texels hidden.
     */
    private int hideCovered(RawQuads raw, int texels) {
        // At most one occluder per quad, so quadCount entries always suffice.
        Cover cover = new Cover(raw.quadCount);
        int rawIndex = 0;
        for (int q = 0; q < raw.quadCount; q++) {
            if (!setupQuad(raw, q)) continue;
            if (raw.covering.get(quadMaterial)) cover.add(this, q, rawIndex);
            // Advanced for every usable quad, covering or not, so each occluder's start is its
            // offset in raw texel order.
            rawIndex += cols * rows;
        }
        if (cover.size == 0) return 0;

        // Occluders are sampled from this snapshot, so texels dropped in this pass still occlude.
        boolean[] opaque = Arrays.copyOf(keep, texels);
        int hidden = 0;
        rawIndex = 0;
        for (int q = 0; q < raw.quadCount; q++) {
            if (!setupQuad(raw, q)) continue;
            for (int j = 0; j < rows; j++)
                for (int i = 0; i < cols; i++) {
                    int t = rawIndex++;
                    if (!keep[t]) continue;
                    // UV offset of the texel centre from corner A, mapped to a position through
                    // the per-UV edge vectors.
                    float u = texelU(i) - uA, v = texelV(j) - vA;
                    float x = ax + u * dux + v * dvx;
                    float y = ay + u * duy + v * dvy;
                    float z = az + u * duz + v * dvz;
                    if (cover.hides(q, x, y, z, qnx, qny, qnz, opaque)) {
                        keep[t] = false;
                        hidden++;
                    }
                }
        }
        return hidden;
    }

    /** The occluding quads as planes with their texel grids, in parallel arrays. */
    private static final class Cover {
        int size;
        final int[] quad;
        final int[] start, cols, rows;
        final float[] ax, ay, az, nx, ny, nz, iux, iuy, iuz, ivx, ivy, ivz;
        final float[] u0, v0, texW, texH; // occluder UV origin + pixels-per-u/v

        Cover(int capacity) {
            quad = new int[capacity];
            start = new int[capacity]; cols = new int[capacity]; rows = new int[capacity];
            ax = new float[capacity]; ay = new float[capacity]; az = new float[capacity];
            nx = new float[capacity]; ny = new float[capacity]; nz = new float[capacity];
            iux = new float[capacity]; iuy = new float[capacity]; iuz = new float[capacity];
            ivx = new float[capacity]; ivy = new float[capacity]; ivz = new float[capacity];
            u0 = new float[capacity]; v0 = new float[capacity];
            texW = new float[capacity]; texH = new float[capacity];
        }

        void add(BodyFrame f, int q, int rawStart) {
            int c = size++;
            quad[c] = q;
            start[c] = rawStart; cols[c] = f.cols; rows[c] = f.rows;
            ax[c] = f.ax; ay[c] = f.ay; az[c] = f.az;
            nx[c] = f.qnx; ny[c] = f.qny; nz[c] = f.qnz;
            // corner = origin + u*du + v*dv, so u(point) is a plain dot product with this row
            float lu = f.dux * f.dux + f.duy * f.duy + f.duz * f.duz;
            float lv = f.dvx * f.dvx + f.dvy * f.dvy + f.dvz * f.dvz;
            iux[c] = f.dux / lu; iuy[c] = f.duy / lu; iuz[c] = f.duz / lu;
            ivx[c] = f.dvx / lv; ivy[c] = f.dvy / lv; ivz[c] = f.dvz / lv;
            // Pixel column of corner A inside the occluder's grid: with u running backwards over 8
            // pixels, uA is uMin + 8/texW and this gives 8.
            u0[c] = (f.uA - f.uMin) * f.texW;
            v0[c] = (f.vA - f.vMin) * f.texH;
            texW[c] = f.texW; texH[c] = f.texH;
        }

        /** Whether a point of quad {@code q} with normal {@code (px, py, pz)} lies on or behind a
         *  kept texel of another occluder facing the same way. A quad never hides itself; of two
         *  coplanar quads, the earlier one is hidden by the later one. */
        boolean hides(int q, float x, float y, float z, float px, float py, float pz, boolean[] opaque) {
            for (int c = 0; c < size; c++) {
                int o = quad[c];
                // Only occluders facing the same way as the point's quad count.
                if (o == q || px * nx[c] + py * ny[c] + pz * nz[c] < 0.99F) continue;
                float dx = x - ax[c], dy = y - ay[c], dz = z - az[c];
                float depth = dx * nx[c] + dy * ny[c] + dz * nz[c];
                // On the occluder's plane or at most MAX_COVER_DEPTH behind it.
                if (depth > COPLANAR || depth < -MAX_COVER_DEPTH
                        || (depth > -COPLANAR && o < q))
                    continue;
                // Point's pixel column on the occluder, from its u offset scaled by texW and
                // shifted by u0.
                int col = (int) Math.floor(u0[c] + (dx * iux[c] + dy * iuy[c] + dz * iuz[c]) * texW[c]);
                int row = (int) Math.floor(v0[c] + (dx * ivx[c] + dy * ivy[c] + dz * ivz[c]) * texH[c]);
                // Points outside the occluder's rectangle are not hidden; the index is row-major,
                // matching the raw texel order.
                if (col >= 0 && row >= 0 && col < cols[c] && row < rows[c]
                        && opaque[start[c] + row * cols[c] + col]) return true;
            }
            return false;
        }
    }

    private void writeVoxel(int k, int i, int j) {
        float tu = texelU(i), tv = texelV(j);
        float u = tu - uA, v = tv - vA;
        // Mean texel edge length, so each voxel is about as deep as it is wide.
        float depth = voxelDepth();
        cx[k] = ax + u * dux + v * dvx; cy[k] = ay + u * duy + v * dvy;
        cz[k] = az + u * duz + v * dvz;
        // Position step per pixel: a face 8 pixels wide spanning 0.5 units and 8/64 in u gives
        // 0.0625.
        ux[k] = dux / texW; uy[k] = duy / texW; uz[k] = duz / texW;
        vx[k] = dvx / texH; vy[k] = dvy / texH; vz[k] = dvz / texH;
        // The normal is scaled by the voxel depth, not left at unit length.
        nx[k] = qnx * depth; ny[k] = qny * depth; nz[k] = qnz * depth;
        texU[k] = tu; texV[k] = tv;
        material[k] = quadMaterial;
        color[k] = quadColor;
    }

    /**
     * Centre of pixel column i: uMin 0.125 with texW 64 gives 0.1328125 for i 0.
     */
    private float texelU(int i) { return uMin + (i + 0.5F) / texW; }

    private float texelV(int j) { return vMin + (j + 0.5F) / texH; }

    private float voxelDepth() {
        float lu = (float) Math.sqrt(dux * dux + duy * duy + duz * duz) / texW;
        float lv = (float) Math.sqrt(dvx * dvx + dvy * dvy + dvz * dvz) / texH;
        return (lu + lv) * 0.5F;
    }

    /** Loads quad {@code q}'s values; false when it has no usable UV rectangle or normal. */
    private boolean setupQuad(RawQuads raw, int q) {
        // Four corners per quad; pos holds 3 floats and uv 2 floats per corner.
        int base = q * 4;
        quadMaterial = raw.material[q];
        quadColor = raw.color[q];
        // A material index past the image list gives no image, so the default 64x64 grid applies.
        quadImage = quadMaterial < raw.images.length ? raw.images[quadMaterial] : null;
        // Quads of a covering material without an image are left out entirely.
        if (quadImage == null && raw.covering.get(quadMaterial)) return false;
        texW = quadImage != null ? quadImage.width() : DEFAULT_TEXTURE_SIZE;
        texH = quadImage != null ? quadImage.height() : DEFAULT_TEXTURE_SIZE;

        final int c0 = base + 0, c1, c2;
        ax = raw.pos[c0 * 3]; ay = raw.pos[c0 * 3 + 1]; az = raw.pos[c0 * 3 + 2];
        uA = raw.uv[c0 * 2]; vA = raw.uv[c0 * 2 + 1];
        { int b = -1, c = -1;
            // Looks among corners 1 to 3 for the one sharing corner A's v and the one sharing its
            // u; the diagonal corner matches neither.
            for (int n = 1; n < 4; n++) {
                float du = raw.uv[(base + n) * 2] - uA, dv = raw.uv[(base + n) * 2 + 1] - vA;
                if (Math.abs(dv) < 1e-6F && Math.abs(du) > 1e-6F) b = base + n;
                else if (Math.abs(du) < 1e-6F && Math.abs(dv) > 1e-6F) c = base + n;
            }
            c1 = b; c2 = c;
            // Quads whose UV rectangle is not axis-aligned are rejected here.
            if (c1 < 0 || c2 < 0) return false;
        }

        float du = raw.uv[c1 * 2] - uA, dv = raw.uv[c2 * 2 + 1] - vA;
        // A u span of 0.125 on a 64-pixel image gives 8 columns.
        cols = Math.round(Math.abs(du) * texW);
        rows = Math.round(Math.abs(dv) * texH);
        if (cols == 0 || rows == 0) return false;

        // Dividing by the signed span makes this the position change per unit of u, pointing
        // toward increasing u.
        dux = (raw.pos[c1 * 3] - ax) / du; duy = (raw.pos[c1 * 3 + 1] - ay) / du;
        duz = (raw.pos[c1 * 3 + 2] - az) / du;
        dvx = (raw.pos[c2 * 3] - ax) / dv; dvy = (raw.pos[c2 * 3 + 1] - ay) / dv;
        dvz = (raw.pos[c2 * 3 + 2] - az) / dv;
        // Grid indices always count from the lower UV edge, whichever corner A is.
        uMin = Math.min(uA, uA + du); vMin = Math.min(vA, vA + dv);

        float nlx = raw.normal[q * 3], nly = raw.normal[q * 3 + 1], nlz = raw.normal[q * 3 + 2];
        float nLen = (float) Math.sqrt(nlx * nlx + nly * nly + nlz * nlz);
        if (nLen < 1e-6F) return false;
        qnx = nlx / nLen; qny = nly / nLen; qnz = nlz / nLen;

        return true;
    }

    /** Sets the count to {@code n} and resets the per-texel material, color and flags. */
    public void resize(int n) {
        // Positions and axes are left as they were; only material, color and the flags are reset.
        ensureCapacity(n);
        count = n;
        Arrays.fill(material, 0, n, 0);
        Arrays.fill(color, 0, n, WHITE);
        Arrays.fill(glint, 0, n, false);
        Arrays.fill(seeThrough, 0, n, false);
        anyGlint = false;
    }

    private void ensureCapacity(int n) {
        // Only cx is checked, so every per-texel array must keep the same length.
        if (cx.length >= n) return;
        cx = Arrays.copyOf(cx, n); cy = Arrays.copyOf(cy, n);
        cz = Arrays.copyOf(cz, n); ux = Arrays.copyOf(ux, n);
        uy = Arrays.copyOf(uy, n); uz = Arrays.copyOf(uz, n);
        vx = Arrays.copyOf(vx, n); vy = Arrays.copyOf(vy, n);
        vz = Arrays.copyOf(vz, n); nx = Arrays.copyOf(nx, n);
        ny = Arrays.copyOf(ny, n); nz = Arrays.copyOf(nz, n);
        texU = Arrays.copyOf(texU, n); texV = Arrays.copyOf(texV, n);
        material = Arrays.copyOf(material, n);
        color = Arrays.copyOf(color, n);
        glint = Arrays.copyOf(glint, n);
        seeThrough = Arrays.copyOf(seeThrough, n);
    }
}
