/*
 * Builds surface places on a boat hull and two paddles, both modelled as pixel boxes, and gives
 * each voxel one of them. The constructor samples the boxes on a grid that shrinks until there are
 * at least as many visible cells as voxels, and sorts the cells by a key made of a height layer
 * plus an angle. assign sorts the voxels by the same key taken from their body position, so
 * matching regions of body and boat pair up. place turns a voxel's stored model point into block
 * units and swings paddle points by the rowing phase, with rotations cached per phase.
 */
package fr.jallarex.client.swarm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.minecraft.util.Mth;

public final class BoatLayout {
	private static final float PIXEL = 1.0F / 16.0F;

	private static final float ORIGIN_Y = 6.0F;
	private static final float HULL_HEIGHT = 9.0F;

	private static final int LAYERS = 10;

	private static final int HULL = 0;
	private static final int LEFT_PADDLE = 1;
	private static final int RIGHT_PADDLE = 2;

	private static final float[][][] BOXES = {
		{
			{-14, 3, -8, 14, 6, 8},
			{-16, -3, -9, -14, 3, 9},
			{14, -3, -8, 16, 3, 8},
			{-14, -3, 8, 14, 3, 10},
			{-14, -3, -10, 14, 3, -8},
		},
		{{-1, 0, -5, 1, 2, 13}, {-1.001F, -3, 8, -0.001F, 3, 15}},
		{{-1, 0, -5, 1, 2, 13}, {0.001F, -3, 8, 1.001F, 3, 15}}
	};

	private static final float[][] PADDLE_PIVOT = {
		null,
		{3.0F, -5.0F, 9.0F},
		{3.0F, -5.0F, -9.0F},
	};

	private static final float PADDLE_ROLL = Mth.PI / 16.0F;

	private final int[] part;
	private final float[] lx;
	private final float[] ly;
	private final float[] lz;

	public final float spacing;

	private final List<float[]> places;

	private final float[][] paddleTurn = new float[3][6];
	private float turnPhase = Float.NaN;

	public BoatLayout(int count) {
		part = new int[count];
		lx = new float[count];
		ly = new float[count];
		lz = new float[count];

		// Shrink the grid until the boat offers a place for every voxel.
		float cell = 2.5F;
		List<float[]> found = cells(cell);
		// Each pass shrinks cells by 4%; 2.5 pixels gives a spacing of about 0.156 blocks. With
		// count 0 the first grid is kept.
		while (found.size() < count) {
			cell *= 0.96F;
			found = cells(cell);
		}
		places = found;
		spacing = cell * PIXEL;
	}

	public void assign(BodyFrame body, float yaw) {
		int count = part.length;
		float sin = Mth.sin(yaw), cos = Mth.cos(yaw);
		float[] voxelKey = new float[count];
		for (int k = 0; k < count; k++) {
			float lf = -body.cx[k] * sin + body.cz[k] * cos;
			float ls = body.cx[k] * cos + body.cz[k] * sin;
			voxelKey[k] = key(body.height(k), lf, ls);
		}
		Integer[] voxels = new Integer[count];
		for (int k = 0; k < count; k++) voxels[k] = k;
		Arrays.sort(voxels, Comparator.comparingDouble(k -> voxelKey[k]));

		int n = places.size();
		for (int i = 0; i < count; i++) {
			// Spreads voxels evenly over the places: with 250 places and 100 voxels, voxel 1 gets
			// place 2. Because n is at least count, no two voxels share a place, and the long cast
			// keeps i * n from overflowing.
			float[] place = places.get((int) ((long) i * n / count));
			int k = voxels[i];
			part[k] = (int) place[3];
			lx[k] = place[0];
			ly[k] = place[1];
			lz[k] = place[2];
		}
	}

	public boolean onPaddle(int k) {
		return part[k] != HULL;
	}

	public void place(int k, float row, float[] out) {
		transform(part[k], lx[k], ly[k], lz[k], row, out);
	}

	private void transform(int p, float x, float y, float z, float row, float[] out) {
		if (p != HULL) {
			// turnPhase starts as NaN, which equals no phase, so the first paddle transform always
			// fills the cache.
			if (row != turnPhase) updatePaddles(row);
			float[] t = paddleTurn[p];
			// Rotates about x by pitch, then about y by yaw, then about z by the fixed roll, and
			// only then moves to the pivot.
			float y1 = y * t[1] - z * t[0];
			float z1 = y * t[0] + z * t[1];
			float x2 = x * t[3] + z1 * t[2];
			float z2 = -x * t[2] + z1 * t[3];
			float x3 = x2 * t[5] - y1 * t[4];
			float y3 = x2 * t[4] + y1 * t[5];
			float[] pivot = PADDLE_PIVOT[p];
			x = pivot[0] + x3;
			y = pivot[1] + y3;
			z = pivot[2] + z2;
		}
		out[0] = x * PIXEL;
		// Model y grows downward: y 6 maps to height 0, and y -3 at the hull top maps to 0.5625,
		// the height that cells divides by.
		out[1] = (ORIGIN_Y - y) * PIXEL;
		out[2] = z * PIXEL;
	}

	public static void bladeCenter(boolean right, float row, float[] out) {
		// The point is the centre of the paddle's blade box. BLADES must stay declared after the
		// constants its constructor reads.
		BLADES.transform(right ? RIGHT_PADDLE : LEFT_PADDLE, right ? 0.5F : -0.5F, 0.0F, 11.5F, row, out);
	}

	private static final BoatLayout BLADES = new BoatLayout(0);

	private void updatePaddles(float row) {
		turnPhase = row;
		// At phase 0 the pitch weight is 0.5, giving -37.5 degrees, and the yaw weight is about
		// 0.92, giving about 38 degrees. The right paddle mirrors the yaw as pi minus it.
		float pitch = Mth.lerp((Mth.sin(-row) + 1.0F) * 0.5F, -60.0F * Mth.DEG_TO_RAD, -15.0F * Mth.DEG_TO_RAD);
		float yaw = Mth.lerp((Mth.sin(-row + 1.0F) + 1.0F) * 0.5F, -45.0F * Mth.DEG_TO_RAD, 45.0F * Mth.DEG_TO_RAD);
		setTurn(paddleTurn[LEFT_PADDLE], pitch, yaw);
		setTurn(paddleTurn[RIGHT_PADDLE], pitch, Mth.PI - yaw);
	}

	private static void setTurn(float[] t, float pitch, float yaw) {
		t[0] = Mth.sin(pitch);
		t[1] = Mth.cos(pitch);
		t[2] = Mth.sin(yaw);
		t[3] = Mth.cos(yaw);
		t[4] = Mth.sin(PADDLE_ROLL);
		t[5] = Mth.cos(PADDLE_ROLL);
	}

	// Sort key: height layer as the integer part, angle around the boat as the fraction.
	private static float key(float height, float forward, float side) {
		// Height 0.35 with forward 0 and side 1 gives layer 3 and angle 0.75, so key 3.75. Height
		// 1 stays in layer 9, and the cap keeps the key below 10.
		int layer = Math.min(LAYERS - 1, (int) (Mth.clamp(height, 0.0F, 1.0F) * LAYERS));
		float angle = (float) ((Math.atan2(side, forward) + Math.PI) / (Math.PI * 2.0));
		return layer + Math.min(angle, 0.999F);
	}

	private List<float[]> cells(float cell) {
		List<float[]> out = new ArrayList<>();
		float[] rest = new float[3];
		for (int p = 0; p < BOXES.length; p++) {
			float[][] boxes = BOXES[p];
			float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
			float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
			for (float[] box : boxes) {
				for (int a = 0; a < 3; a++) {
					min[a] = Math.min(min[a], box[a]);
					max[a] = Math.max(max[a], box[a + 3]);
				}
			}
			// The epsilon stops an exact fit from adding a cell. The hull's x extent of 32 at cell
			// 2.5 needs 13 cells, 32.5 wide, and the next loop centres them by moving min back
			// 0.25.
			int nx = (int) Math.ceil((max[0] - min[0]) / cell - 0.001F);
			int ny = (int) Math.ceil((max[1] - min[1]) / cell - 0.001F);
			int nz = (int) Math.ceil((max[2] - min[2]) / cell - 0.001F);
			float cx = cell, cy = cell, cz = cell;
			for (int a = 0; a < 3; a++) {
				int n = a == 0 ? nx : a == 1 ? ny : nz;
				min[a] -= (n * cell - (max[a] - min[a])) * 0.5F;
			}
			boolean[][][] full = new boolean[nx][ny][nz];
			for (int i = 0; i < nx; i++) for (int j = 0; j < ny; j++) for (int k = 0; k < nz; k++) {
				full[i][j][k] = filled(boxes, min[0] + (i + 0.5F) * cx, min[1] + (j + 0.5F) * cy, min[2] + (k + 0.5F) * cz, cx, cy, cz);
			}
			for (int i = 0; i < nx; i++) for (int j = 0; j < ny; j++) for (int k = 0; k < nz; k++) {
				if (!full[i][j][k] || !seen(full, i, j, k, p == HULL)) continue;
				float x = min[0] + (i + 0.5F) * cx;
				float y = min[1] + (j + 0.5F) * cy;
				float z = min[2] + (k + 0.5F) * cz;
				transform(p, x, y, z, 0.0F, rest);
				out.add(new float[] {x, y, z, p, key(rest[1] / (HULL_HEIGHT * PIXEL), rest[0], rest[2])});
			}
		}
		out.sort(Comparator.comparingDouble(c -> c[4]));
		return out;
	}

	private static boolean filled(float[][] boxes, float x, float y, float z, float cx, float cy, float cz) {
		for (float[] box : boxes) {
			if (within(x, box[0], box[3], cx) && within(y, box[1], box[4], cy) && within(z, box[2], box[5], cz)) return true;
		}
		return false;
	}

	private static boolean within(float v, float lo, float hi, float cell) {
		// A box thinner than a cell is widened to a full cell so no cell centre slips past it: a
		// blade 1 pixel thick at cell 2.5 gains 0.75 on each side.
		float grow = Math.max(0.0F, (cell - (hi - lo)) * 0.5F) + 0.001F;
		return v > lo - grow && v < hi + grow;
	}

	// A cell is visible when it lies on the grid border or has an empty neighbour.
	private static boolean seen(boolean[][][] full, int i, int j, int k, boolean hull) {
		int nx = full.length, ny = full[0].length, nz = full[0][0].length;
		// j 0 is the highest layer once transform flips y. For the hull, the lowest layer counts
		// only when a neighbour is empty, and the j + 1 check keeps that lookup inside the grid.
		if (i == 0 || i == nx - 1 || k == 0 || k == nz - 1 || j == 0) return true;
		if (j == ny - 1 && !hull) return true;
		return !full[i - 1][j][k] || !full[i + 1][j][k] || !full[i][j - 1][k] ||
			(j + 1 < ny && !full[i][j + 1][k]) || !full[i][j][k - 1] || !full[i][j][k + 1];
	}
}
