package fr.jallarex.client.swarm;

/**
 * The per-frame plan for the blob climb form: the core and its frame, plus up to
 * {@link #PODS} pods with their strand anchors, read by the mass and the strand paths.
 */
public final class BlobPose {
    /**
     * BlobBody indexes these arrays with its own PODS of 8, so the two must agree.
     */
    public static final int PODS = 8;

    /** Core position and pooled transform basis. */
    public double coreX, coreY, coreZ;
    public float fx, fy, fz, nx, ny, nz, sx, sy, sz;

    public float speed;
    public float rush;

    /**
     * Any change of id, not just on or off, makes the body release the pod's voxels and recruit
     * anew.
     */
    public final int[] podId = new int[PODS];        // 0 = off
    public final double[] anchorX = new double[PODS]; // the strand's attachment point
    public final double[] anchorY = new double[PODS];
    public final double[] anchorZ = new double[PODS];
    public final float[] anchorNx = new float[PODS];  // the attachment's normal
    public final float[] anchorNy = new float[PODS];
    public final float[] anchorNz = new float[PODS];
    /**
     * Smoothed before use: 0 puts the tip at the strand base near the core, 1 at the anchor.
     */
    public final float[] out = new float[PODS];      // strand extension 0..1
    public final float[] pull = new float[PODS];      // how strongly the mass leans toward the pod
    /**
     * Capped at half of the eligible inner voxels.
     */
    public final int[] voxels = new int[PODS];        // voxels to recruit into the pod
    public final float[] thickness = new float[PODS]; // strand cross-section
    public final boolean[] holding = new boolean[PODS];
}
