package fr.jallarex.power;

import net.minecraft.core.Direction;
import net.minecraft.core.Direction.Axis;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Detection of the solid surfaces that border a box, computed from block collisions.
 */
public final class SurfaceContact {
	private SurfaceContact() {
	}

	/** The smallest contact area, in square blocks, that counts as contact. */
	public static final double MIN_AREA = 1.0E-4;

	/** How far the probe slab is inset from the box's sides. */
	private static final double SIDE_MARGIN = 1.0E-4;

	/** The search priority: floor first, then the four walls, then the ceiling. */
	private static final Direction[] SEARCH_ORDER = {
			Direction.UP, Direction.NORTH, Direction.SOUTH,
			Direction.WEST, Direction.EAST, Direction.DOWN
	};

	/** Where the surface lies on the normal's axis, plus a point on the contact plane. */
	public static final class Patch {
		/** World coordinate of the surface plane along the normal's axis. */
		public double plane;
		/** A world point on the contact plane. */
		public double x, y, z;
		/** Measured contact area in square blocks; 0 means no contact. */
		public double area;
	}

	/**
	 * Measures the contact between {@code box} and the solids within {@code gap} of its face
	 * opposite to {@code align}.
	 *
	 * @return the contact area in square blocks (0 = no contact); {@code out} filled when positive.
	 */
	public static double measure(CollisionGetter level, @Nullable Entity self, AABB box,
			Direction align, double gap, Patch out) {
		Axis axis = align.getAxis();
		boolean positive = align.getAxisDirection() == Direction.AxisDirection.POSITIVE;
		// The probe sits outside the face opposite the normal. For UP on a box with minY 64 and a
		// gap of 0.1, the slab spans y 63.9 to 64.
		double facing = positive ? min(box, axis) : max(box, axis);
		// A slab of thickness gap against the facing side, slightly inset from the box's sides.
		AABB slab = withAxis(box.deflate(SIDE_MARGIN), axis,
				positive ? facing - gap : facing,
				positive ? facing : facing + gap);

		Axis u = next(axis);
		Axis v = next(u);
		double loU = Double.MAX_VALUE, hiU = -Double.MAX_VALUE;
		double loV = Double.MAX_VALUE, hiV = -Double.MAX_VALUE;
		// For a positive normal this ends as the highest solid top inside the slab; for a negative
		// one, the lowest solid bottom.
		double plane = positive ? -Double.MAX_VALUE : Double.MAX_VALUE;
		double area = 0;
		for (VoxelShape shape : level.getBlockCollisions(self, slab)) {
			for (AABB part : shape.toAabbs()) {
				if (!part.intersects(slab)) continue;
				AABB c = part.intersect(slab);
				double du = max(c, u) - min(c, u);
				double dv = max(c, v) - min(c, v);
				double contact = du * dv;
				// Overlaps that are flat on u or v add no area and do not widen the contact
				// rectangle.
				if (contact <= 0) continue;
				area += contact;
				loU = Math.min(loU, min(c, u));
				hiU = Math.max(hiU, max(c, u));
				loV = Math.min(loV, min(c, v));
				hiV = Math.max(hiV, max(c, v));
				plane = positive ? Math.max(plane, max(c, axis)) : Math.min(plane, min(c, axis));
			}
		}
		// The area is always written; plane and point keep their old values when there is no
		// contact.
		out.area = area;
		if (area <= 0) return 0;
		out.plane = plane;
		// The box centre is clamped into the rectangle spanned by the contacts, then moved onto
		// the plane.
		double[] p = {(box.minX + box.maxX) * 0.5, (box.minY + box.maxY) * 0.5, (box.minZ + box.maxZ) * 0.5};
		set(p, u, clamp(get(p, u), loU, hiU));
		set(p, v, clamp(get(p, v), loV, hiV));
		set(p, axis, plane);
		out.x = p[0];
		out.y = p[1];
		out.z = p[2];
		return area;
	}

	/**
	 * The best contact: {@code align} when its measured area beats {@link #MIN_AREA}, otherwise the
	 * direction with the most contact, searched floor-first.
	 */
	@Nullable
	public static Direction find(CollisionGetter level, @Nullable Entity self, AABB box,
			@Nullable Direction align, double gap, Patch out) {
		// A held direction wins whenever it still has contact, even if another side has more, so
		// the facing stays put.
		if (align != null && measure(level, self, box, align, gap, out) > MIN_AREA) return align;
		Direction best = null;
		double bestArea = MIN_AREA;
		// Losing directions write into scratch, so out only ever takes the winner. If nothing
		// wins, out keeps what the align probe wrote.
		Patch scratch = new Patch();
		for (Direction d : SEARCH_ORDER) {
			if (d == align) continue;
			double area = measure(level, self, box, d, gap, scratch);
			// A small hysteresis margin keeps the facing from jittering between two near-equal walls.
			if (area > bestArea * 1.001) {
				best = d;
				bestArea = area;
				copy(scratch, out);
			}
		}
		return best;
	}

	/**
	 * The Y of the floor found by searching down from {@code box} lifted by {@code maxRise} (or
	 * unlifted when there is no headroom), or {@link Double#NaN} when there is no floor close enough.
	 */
	public static double floorWithin(CollisionGetter level, @Nullable Entity self, AABB box, double maxRise) {
		// With headroom, the search spans maxRise above to maxRise below. For 0.6 that means
		// starting 0.6 up and dropping 1.2.
		double base = maxRise;
		if (!level.noCollision(self, box.move(0, base, 0).deflate(1.0E-7))) {
			// No headroom to lift: search from the unlifted box.
			base = 0;
			if (!level.noCollision(self, box.deflate(1.0E-7))) return Double.NaN;
		}
		AABB top = box.move(0, base, 0);
		double drop = base + maxRise;
		// Even the full drop is free, so no floor is in range.
		if (level.noCollision(self, top.move(0, -drop, 0).deflate(1.0E-7))) return Double.NaN; // no floor
		// Binary-search the lowest free position within drop.
		double lo = 0, hi = 1;
		// Twelve halvings resolve drop / 4096, about 0.0003 blocks for a drop of 1.2. lo always
		// stays a free position.
		for (int i = 0; i < 12; i++) {
			double mid = (lo + hi) * 0.5;
			if (level.noCollision(self, top.move(0, -drop * mid, 0).deflate(1.0E-7))) lo = mid;
			else hi = mid;
		}
		return top.minY - drop * lo; // the surface plane the box would rest on
	}

	// --- geometry helpers -------------------------------------------------------

	private static void copy(Patch from, Patch to) {
		to.plane = from.plane;
		to.x = from.x;
		to.y = from.y;
		to.z = from.z;
		to.area = from.area;
	}

	/**
	 * Cycling X→Y→Z→X gives u and v as the two axes other than a.
	 */
	private static Axis next(Axis a) {
		return switch (a) {
			case X -> Axis.Y;
			case Y -> Axis.Z;
			case Z -> Axis.X;
		};
	}

	private static double clamp(double value, double lo, double hi) {
		if (value < lo) return lo;
		return Math.min(value, hi);
	}

	/**
	 * Relies on Axis ordinals X=0, Y=1, Z=2 matching the x, y, z layout of p.
	 */
	private static double get(double[] p, Axis a) {
		return p[a.ordinal()];
	}

	private static void set(double[] p, Axis a, double v) {
		p[a.ordinal()] = v;
	}

	static double min(AABB b, Axis a) {
		return switch (a) {
			case X -> b.minX;
			case Y -> b.minY;
			case Z -> b.minZ;
		};
	}

	static double max(AABB b, Axis a) {
		return switch (a) {
			case X -> b.maxX;
			case Y -> b.maxY;
			case Z -> b.maxZ;
		};
	}

	private static AABB withAxis(AABB b, Axis a, double min, double max) {
		return switch (a) {
			case X -> new AABB(min, b.minY, b.minZ, max, b.maxY, b.maxZ);
			case Y -> new AABB(b.minX, min, b.minZ, b.maxX, max, b.maxZ);
			case Z -> new AABB(b.minX, b.minY, min, b.maxX, b.maxY, max);
		};
	}
}
