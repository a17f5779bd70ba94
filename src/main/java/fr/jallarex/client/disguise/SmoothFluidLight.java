/*
 * Computes the brightness and packed sky/block light for one vertex of a fluid face, and leaves
 * them in the brightness and light fields for the caller to read after each light call. Each face
 * has four corner values, averaged from the blocks around the layer just outside the face and
 * around the cell itself. These are blended bilinearly by the vertex position, then linearly
 * between the two layers by the vertex's depth into the cell. Block states come from the overlay
 * map first and the level second. Per-position samples and per-layer corner sets are cached, so
 * repeated vertices of the same cell reuse them.
 */
package fr.jallarex.client.disguise;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/**
 * Per-vertex, neighbor-averaged lighting for fluid faces; pure data, no GL.
 */
final class SmoothFluidLight {

	// Whether a Sodium client mod is on the classpath.
	private static final boolean SODIUM = present("net.caffeinemc.mods.sodium.client.SodiumClientMod")
			|| present("me.jellysquid.mods.sodium.client.SodiumClientMod");

	/**
	 * lightmap packs sky light in bits 16-23 and block light in bits 0-7, the layout cornerLight
	 * masks with 0xff00ff.
	 */
	private record Sample(float ao, boolean opaque, boolean fullOpaque, boolean emissive, int lightmap) {}

	private final ClientLevel level;
	private final Map<BlockPos, BlockState> overlay;
	private final Long2ObjectMap<Sample> samples = new Long2ObjectOpenHashMap<>();
	/**
	 * Keyed by layer.asLong() * 12 plus dir.ordinal() * 2 plus the offset flag, giving 12 slots
	 * per position; UP with offset is slot 3.
	 */
	private final Long2ObjectMap<Corners> corners = new Long2ObjectOpenHashMap<>();
	/**
	 * Reused by sample() so cache misses don't allocate a position.
	 */
	private final BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();
	/**
	 * Filled by Face.weights inside light() and read by sum(), so sum is only meaningful after
	 * that call.
	 */
	private final float[] weights = new float[4];

	float brightness;
	int light;

	SmoothFluidLight(ClientLevel level, Map<BlockPos, BlockState> overlay) {
		this.level = level;
		this.overlay = overlay;
	}

	static boolean applies(FluidState fluid) {
		return false;
	}

	void light(BlockPos cell, Direction dir, float x, float y, float z, boolean sideFace) {
		Face face = Face.of(dir);
		x = clamp(x);
		y = clamp(y);
		z = clamp(z);
		// Side faces snap the vertex to the nearest cell corner.
		if (sideFace) {
			// Math.round snaps each axis to 0 or 1, so 0.4 becomes 0 and 0.6 becomes 1.
			x = Math.round(x);
			y = Math.round(y);
			z = Math.round(z);
		}
		face.weights(x, y, z, weights);
		// Blend between the outer (offset) and inner corner layers by depth into the cell.
		float depth = sideFace ? 0f : face.depth(x, y, z);

		float ao, sky, block;
		Corners near = corners(cell, dir, true);
		// At depth 0 or 1 only one layer contributes, so the other corner set is never computed.
		if (Math.abs(depth) < 1e-5f) {
			ao = sum(near.ao); sky = sum(near.sky); block = sum(near.block);
		} else {
			Corners far = corners(cell, dir, false);
			if (Math.abs(depth - 1f) < 1e-5f) {
				ao = sum(far.ao); sky = sum(far.sky); block = sum(far.block);
			} else {
				// At depth 0.25 this is 0.75 of the outer layer plus 0.25 of the inner one.
				ao = sum(far.ao) * depth + sum(near.ao) * (1f - depth);
				sky = sum(far.sky) * depth + sum(near.sky) * (1f - depth);
				block = sum(far.block) * depth + sum(near.block) * (1f - depth);
			}
		}

		this.brightness = ao * ambient(dir);
		// Sky 240 and block 96 pack to 0xf00060; fractions are truncated.
		this.light = ((int) sky & 0xff) << 16 | ((int) block & 0xff);
	}

	private float ambient(Direction dir) {
		return 1f;
	}

	private float sum(float[] c) {
		return c[0] * weights[0] + c[1] * weights[1] + c[2] * weights[2] + c[3] * weights[3];
	}

	/**
	 * offset true samples the neighbor in dir, and false samples the cell itself.
	 */
	private Corners corners(BlockPos cell, Direction dir, boolean offset) {
		BlockPos layer = offset ? cell.relative(dir) : cell;
		long key = layer.asLong() * 12L + (dir.ordinal() * 2 + (offset ? 1 : 0));
		Corners cached = corners.get(key);
		if (cached != null) return cached;

		Direction[] around = Face.of(dir).around;

		Sample center = sample(layer);
		// Against a fully opaque outer block, light is taken from the cell while ambient occlusion
		// still uses the outer block.
		Sample centerLight = offset && center.fullOpaque ? sample(cell) : center;

		Sample e0 = sample(layer.relative(around[0]));
		Sample e1 = sample(layer.relative(around[1]));
		Sample e2 = sample(layer.relative(around[2]));
		Sample e3 = sample(layer.relative(around[3]));

		// When both edges beside a diagonal are opaque, the diagonal is not sampled and e0 or e1
		// stands in for it.
		Sample c0 = e2.opaque && e0.opaque ? e0 : sample(layer.relative(around[0]).relative(around[2]));
		Sample c1 = e3.opaque && e0.opaque ? e0 : sample(layer.relative(around[0]).relative(around[3]));
		Sample c2 = e2.opaque && e1.opaque ? e1 : sample(layer.relative(around[1]).relative(around[2]));
		Sample c3 = e3.opaque && e1.opaque ? e1 : sample(layer.relative(around[1]).relative(around[3]));

		// Corner order matches the face weight corners.
		float[] cornerAo = {
				(e3.ao + e0.ao + c1.ao + center.ao) * 0.25f,
				(e2.ao + e0.ao + c0.ao + center.ao) * 0.25f,
				(e2.ao + e1.ao + c2.ao + center.ao) * 0.25f,
				(e3.ao + e1.ao + c3.ao + center.ao) * 0.25f
		};
		// Each corner combines the same edges and diagonal as the matching cornerAo entry, in face
		// weight order.
		int[] packed = {
				cornerLight(e3, e0, c1, centerLight),
				cornerLight(e2, e0, c0, centerLight),
				cornerLight(e2, e1, c2, centerLight),
				cornerLight(e3, e1, c3, centerLight)
		};
		float[] sky = new float[4];
		float[] block = new float[4];
		for (int i = 0; i < 4; i++) {
			sky[i] = (packed[i] >> 16) & 0xff;
			block[i] = packed[i] & 0xff;
		}

		Corners result = new Corners(cornerAo, sky, block);
		corners.put(key, result);
		return result;
	}

	private record Corners(float[] ao, float[] sky, float[] block) {}

	// Unlit neighbors take the dimmest non-zero light of the corner, emissive
	// blocks force full bright, and the average is masked to sky/block.
	private static int cornerLight(Sample a, Sample b, Sample c, Sample d) {
		int la = a.lightmap;
		int lb = b.lightmap;
		int lc = c.lightmap;
		int ld = d.lightmap;
		if (la == 0 || lb == 0 || lc == 0 || ld == 0) {
			int fill = minNonZero(minNonZero(la, lb), minNonZero(lc, ld));
			la = Math.max(la, fill);
			lb = Math.max(lb, fill);
			lc = Math.max(lc, fill);
			ld = Math.max(ld, fill);
		}
		if (a.emissive) la = FULL_BRIGHT;
		if (b.emissive) lb = FULL_BRIGHT;
		if (c.emissive) lc = FULL_BRIGHT;
		if (d.emissive) ld = FULL_BRIGHT;
		return (la + lb + lc + ld) >> 2 & 0xff00ff;
	}

	private static int minNonZero(int a, int b) {
		// Returns 0 only when both are 0, and then the fill leaves every value unchanged.
		if (a == 0) return b;
		return b == 0 ? a : Math.min(a, b);
	}

	private static final int FULL_BRIGHT = 0xf000f0;

	private Sample sample(BlockPos pos) {
		long key = pos.asLong();
		Sample cached = samples.get(key);
		if (cached != null) return cached;
		BlockPos at = scratch.set(pos);
		// Overlay entries take precedence over the level's own block state.
		BlockState state = overlay.get(at);
		if (state == null) state = level.getBlockState(at);
		Sample sample = sample(state, at);
		samples.put(key, sample);
		return sample;
	}

	private Sample sample(BlockState state, BlockPos pos) {
		return new Sample(1f, false, false, false, FULL_BRIGHT);
	}

	private static float clamp(float v) {
		return v < 0f ? 0f : Math.min(v, 1f);
	}

	private static boolean present(String className) {
		try {
			// initialize false loads the class without running its static initializers.
			Class.forName(className, false, SmoothFluidLight.class.getClassLoader());
			return true;
		} catch (ClassNotFoundException | LinkageError e) {
			return false;
		}
	}

	/**
	 * Constant order must match Direction's ordinal order, because of() indexes values() by it.
	 */
	private enum Face {
		DOWN(new Direction[]{Direction.WEST, Direction.EAST, Direction.NORTH, Direction.SOUTH}) {
			@Override void weights(float x, float y, float z, float[] w) {
				square(z, 1f - x, w);
			}
			@Override float depth(float x, float y, float z) { return y; }
		},
		UP(new Direction[]{Direction.EAST, Direction.WEST, Direction.NORTH, Direction.SOUTH}) {
			@Override void weights(float x, float y, float z, float[] w) {
				square(z, x, w);
			}
			@Override float depth(float x, float y, float z) { return 1f - y; }
		},
		NORTH(new Direction[]{Direction.UP, Direction.DOWN, Direction.EAST, Direction.WEST}) {
			@Override void weights(float x, float y, float z, float[] w) {
				square(1f - x, y, w);
			}
			@Override float depth(float x, float y, float z) { return z; }
		},
		SOUTH(new Direction[]{Direction.WEST, Direction.EAST, Direction.DOWN, Direction.UP}) {
			@Override void weights(float x, float y, float z, float[] w) {
				// Same result as square(y, 1f - x), written out inline.
				float u = y, v = 1f - x;
				w[0] = u * v; w[1] = (1f - u) * v; w[2] = (1f - u) * (1f - v); w[3] = u * (1f - v);
			}
			@Override float depth(float x, float y, float z) { return 1f - z; }
		},
		WEST(new Direction[]{Direction.UP, Direction.DOWN, Direction.NORTH, Direction.SOUTH}) {
			@Override void weights(float x, float y, float z, float[] w) {
				square(z, y, w);
			}
			@Override float depth(float x, float y, float z) { return x; }
		},
		EAST(new Direction[]{Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH}) {
			@Override void weights(float x, float y, float z, float[] w) {
				square(z, 1f - y, w);
			}
			@Override float depth(float x, float y, float z) { return 1f - x; }
		};

		/**
		 * Four directions in the face plane; entries 0 and 1 lie on one axis and entries 2 and 3
		 * on the other.
		 */
		final Direction[] around;

		Face(Direction[] around) {
			this.around = around;
		}

		abstract void weights(float x, float y, float z, float[] w);
		/**
		 * Returns 0 on the face plane and 1 on the opposite side of the cell; for UP, y = 1 gives
		 * 0.
		 */
		abstract float depth(float x, float y, float z);

		static Face of(Direction dir) {
			return values()[dir.ordinal()];
		}

		/**
		 * Bilinear weights that always sum to 1; u = 0.25 and v = 1 give 0.25, 0.75, 0 and 0.
		 */
		private static void square(float u, float v, float[] w) {
			w[0] = v * u;
			w[1] = v * (1f - u);
			w[2] = (1f - v) * (1f - u);
			w[3] = (1f - v) * u;
		}
	}
}
