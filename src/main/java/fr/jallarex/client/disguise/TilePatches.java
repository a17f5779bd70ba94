package fr.jallarex.client.disguise;

import net.minecraft.util.Mth;

/** Per-voxel split timing for tile patches. */
public final class TilePatches {

	private final int[] from, to, tiles;
	private final float[] splitAt, joinAt, split;

	TilePatches(int[] from, int[] to, int[] tiles, int voxels) {
		this.from = from;
		this.to = to;
		this.tiles = tiles;
		this.splitAt = new float[voxels];
		this.joinAt = new float[voxels];
		this.split = new float[voxels];
	}

	/** Sets when voxel k starts splitting and when it starts rejoining. */
	void schedule(int k, float formAt, float flushAt, float peeledAt, float breakAt) {
		// Splitting starts 0.35 after forming, but no later than 0.30 before flush, so the 0.30
		// ease is done by flush.
		splitAt[k] = Math.min(formAt + 0.35F, flushAt - 0.30F);
		// Rejoining starts no later than 0.30 before break.
		joinAt[k] = Math.min(peeledAt, breakAt - 0.30F);
	}

	/** Eases every voxel's split toward its forming or joining state at the given time. */
	public void update(boolean forming, float time) {
		for (int k = 0; k < split.length; k++) {
			// Forming ramps 0 to 1 over 0.30 from splitAt; joining ramps 1 to 0 from joinAt.
			float t = forming ? (time - splitAt[k]) / 0.30F : 1.0F - (time - joinAt[k]) / 0.30F;
			t = Mth.clamp(t, 0.0F, 1.0F);
			// At splitAt+0.15, t=0.5 and the smoothstep gives 0.5.
			split[k] = t * t * (3.0F - 2.0F * t);
		}
	}

	public float split(int k) { return split[k]; }

	public int from(int k) { return from[k]; }

	public int to(int k) { return to[k]; }

	public int tile(int i) { return tiles[i]; }
}
