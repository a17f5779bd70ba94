/*
 * Builds a tileable 32³ noise volume and lays its 32 z-slices into an 8 by 4 atlas of ARGB texels.
 * atlas() fills three channels per voxel: red from gradient noise summed over octaves, green from
 * inverted cellular distance to features placed by cells(), blue from one gradient octave. Both
 * noise kinds wrap at the 32-texel period, and hash() keys all of them by seed. Nothing is cached,
 * so each atlas() call recomputes the whole volume.
 */
package fr.jallarex.client.render;

/**
 * The sky's detail noise, as one flat tileable atlas of 32³ slices, 8 across 4 down.
 *
 * <p>Tiling survives it: each slice's neighbours are drawn into a one-texel rim, because filtering reaches across
 * the slice border one texel and the atlas itself does not wrap.
 */
public final class HeavenNoise {

	public static final int SIZE = 32;
	/**
	 * One rim texel on each side makes 34-texel cells, so the atlas is 272 by 136.
	 */
	public static final int CELL = SIZE + 2;
	public static final int COLUMNS = 8;
	public static final int ROWS = 4;
	public static final int WIDTH = COLUMNS * CELL;
	public static final int HEIGHT = ROWS * CELL;

	private HeavenNoise() {}

	/** ARGB texels, row-major: billowing gradient noise in red, cellular puffs in green, wisps in blue. */
	public static int[] atlas() {
		float[] field = new float[SIZE * SIZE * SIZE];
		float[] fine = new float[field.length];
		float[] frayed = new float[field.length];
		int[][] cells4 = cells(4, 11);
		int[][] cells8 = cells(8, 23);
		int[][] cells16 = cells(16, 37);
		for (int z = 0; z < SIZE; z++) {
			for (int y = 0; y < SIZE; y++) {
				for (int x = 0; x < SIZE; x++) {
					int i = (z * SIZE + y) * SIZE + x;

					float sum = 0;
					float total = 0;
					float amplitude = 0.5f;
					int period = 4;
					// Periods run 4, 8, 16, 32 with amplitudes 0.5 down to 0.0625; dividing by
					// their total of 0.9375 keeps the sum within [-1, 1] before it is mapped to
					// [0, 1].
					for (int octave = 0; octave < 4; octave++, period *= 2, amplitude *= 0.5f) {
						// Scaling by period/SIZE puts exactly period lattice cells across 32
						// texels, and gradient wraps its lattice at period, so the field repeats
						// every 32 texels.
						sum += amplitude
								* gradient(x * period / (float) SIZE, y * period / (float) SIZE, z * period / (float) SIZE, period, 7 + octave);
						total += amplitude;
					}
					field[i] = sum / total * 0.5f + 0.5f;

					// three octaves of inverted cellular noise
					fine[i] = 0.625f * (1 - cellular(x, y, z, 4, cells4))
							+ 0.25f * (1 - cellular(x, y, z, 8, cells8))
							+ 0.125f * (1 - cellular(x, y, z, 16, cells16));
					frayed[i] = gradient(x * 8 / (float) SIZE, y * 8 / (float) SIZE, z * 8 / (float) SIZE, 8, 91) * 0.5f + 0.5f;
				}
			}
		}

		int[] out = new int[WIDTH * HEIGHT];
		for (int z = 0; z < SIZE; z++) {
			// Slice z = 9 lands in column 1, row 1, at offset (34, 34).
			int ox = (z % COLUMNS) * CELL;
			int oy = (z / COLUMNS) * CELL;
			for (int py = 0; py < CELL; py++) {
				// The rim reads the opposite edge: py = 0 takes y = 31 and py = 33 takes y = 0.
				int y = Math.floorMod(py - 1, SIZE);
				for (int px = 0; px < CELL; px++) {
					int x = Math.floorMod(px - 1, SIZE);
					int i = (z * SIZE + y) * SIZE + x;
					out[(oy + py) * WIDTH + ox + px] = 0xFF000000 | (byteOf(field[i]) << 16) | (byteOf(fine[i]) << 8) | byteOf(frayed[i]);
				}
			}
		}
		return out;
	}

	private static int byteOf(float v) {
		// Rounds to a byte and clamps, so values slightly outside [0, 1] cannot spill into the
		// neighbouring channel.
		return Math.max(0, Math.min(255, Math.round(v * 255f)));
	}

	private static float gradient(float x, float y, float z, int period, int seed) {
		int x0 = (int) Math.floor(x);
		int y0 = (int) Math.floor(y);
		int z0 = (int) Math.floor(z);
		float fx = x - x0;
		float fy = y - y0;
		float fz = z - z0;

		float u = fade(fx);
		float v = fade(fy);
		float w = fade(fz);

		float result = 0;
		for (int c = 0; c < 8; c++) {
			int dx = c & 1;
			int dy = (c >> 1) & 1;
			int dz = (c >> 2) & 1;
			int h = hash(Math.floorMod(x0 + dx, period), Math.floorMod(y0 + dy, period), Math.floorMod(z0 + dz, period), seed);
			// Each hash byte becomes a gradient component from -1 (byte 0) to 1 (byte 255).
			float gx = ((h & 0xFF) / 127.5f) - 1;
			float gy = (((h >> 8) & 0xFF) / 127.5f) - 1;
			float gz = (((h >> 16) & 0xFF) / 127.5f) - 1;

			float dot = gx * (fx - dx) + gy * (fy - dy) + gz * (fz - dz);
			result += dot * (dx == 1 ? u : 1 - u) * (dy == 1 ? v : 1 - v) * (dz == 1 ? w : 1 - w);
		}
		// Raw results stay small, so they are scaled by 1.6 and clamped to [-1, 1].
		return Math.max(-1, Math.min(1, result * 1.6f));
	}

	/** One feature per cell of a {@code count}³ grid over the same 32-texel period, its position in 1/16ths. */
	private static int[][] cells(int count, int seed) {
		int[][] points = new int[count * count * count][3];
		float cell = SIZE / (float) count;
		for (int z = 0; z < count; z++) {
			for (int y = 0; y < count; y++) {
				for (int x = 0; x < count; x++) {
					int h = hash(x, y, z, seed);
					int[] p = points[(z * count + y) * count + x];
					// Coordinates are kept in 1/16-texel units: with count 4, cell 1 and byte 255
					// give (1 + 1) × 8 × 16 = 256.
					p[0] = Math.round((x + (h & 0xFF) / 255f) * cell * 16);
					p[1] = Math.round((y + ((h >> 8) & 0xFF) / 255f) * cell * 16);
					p[2] = Math.round((z + ((h >> 16) & 0xFF) / 255f) * cell * 16);
				}
			}
		}
		return points;
	}

	/** Distance to the nearest feature point, in cell widths, capped at 1. */
	private static float cellular(int x, int y, int z, int count, int[][] points) {
		float cell = SIZE / (float) count;
		int cx = (int) (x / cell);
		int cy = (int) (y / cell);
		int cz = (int) (z / cell);
		float px = (x + 0.5f) * 16;
		float py = (y + 0.5f) * 16;
		float pz = (z + 0.5f) * 16;

		float best = Float.MAX_VALUE;
		for (int dz = -1; dz <= 1; dz++) {
			for (int dy = -1; dy <= 1; dy++) {
				for (int dx = -1; dx <= 1; dx++) {
					int nx = cx + dx;
					int ny = cy + dy;
					int nz = cz + dz;
					int[] p = points[(Math.floorMod(nz, count) * count + Math.floorMod(ny, count)) * count + Math.floorMod(nx, count)];
					// A neighbour outside the grid reuses the wrapped point shifted by a whole
					// period: nx = -1 moves it by -32 × 16 = -512.
					float qx = p[0] + (nx - Math.floorMod(nx, count)) * cell * 16;
					float qy = p[1] + (ny - Math.floorMod(ny, count)) * cell * 16;
					float qz = p[2] + (nz - Math.floorMod(nz, count)) * cell * 16;
					float d = (qx - px) * (qx - px) + (qy - py) * (qy - py) + (qz - pz) * (qz - pz);
					if (d < best) {
						best = d;
					}
				}
			}
		}
		// Divides by the cell width in 1/16ths; distances beyond one cell all read as 1.
		return Math.min(1, (float) Math.sqrt(best) / (cell * 16));
	}

	private static float fade(float t) {
		// Quintic curve 6t⁵ − 15t⁴ + 10t³: 0 at 0, 0.5 at 0.5, 1 at 1, flat at both ends.
		return t * t * t * (t * (t * 6 - 15) + 10);
	}

	private static int hash(int x, int y, int z, int seed) {
		// Callers read the low three bytes separately, so the shift-xor and multiply rounds mix
		// high bits down into them.
		int h = seed * 668265261 ^ x * 374761393 ^ y * 0x61C88647 ^ z * 0x9E3779B1;
		h ^= h >>> 15;
		h *= 0x85EBCA6B;
		h ^= h >>> 13;
		h *= 0xC2B2AE35;
		h ^= h >>> 16;
		return h;
	}
}
