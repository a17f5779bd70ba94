package fr.jallarex.client.dev;

/// The frame-time measurement of a run: the time of each frame, the CPU time of capture and
/// simulation and of the draw, the CPU and GPU time of the terrain pass (the GPU time from a GL
/// timer query), the voxels drawn, and the bytes the thread allocated with the GC count and time.
public final class FramePerf {
	/// How many times each disguised player is drawn per frame (1 for normal play).
	public static int drawRepeat = 1;

	private static boolean active;
	private static long frames;
	private static long lastFrame;
	private static long simNanos;
	private static long drawNanos;
	private static long gpuNanos;
	private static long gpuSamples;
	private static long voxels;
	private static long drawStart;
	private static int query = -1;
	private static boolean queryPending;
	/// Every frame time of the run, in nanoseconds, for the percentiles and the 1% lows.
	private static long[] frameTimes = new long[8192];
	private static int frameTimeCount;
	private static long allocStart;
	private static long gcCountStart;
	private static long gcMillisStart;

	/// The reading of a run, returned by {@link #stopStats}.
	public record Stats(long frames, double frameMs, double p50Ms, double p95Ms, double p99Ms,
			double low1Fps, double simMs, double drawCpuMs, double passCpuMs, double drawGpuMs, long voxels,
			double allocKbPerFrame, long gcCount, long gcMillis, long[] frameNanos) {
		/**
		 * 1000 over the mean frame time: 16.67 ms gives 60 fps.
		 */
		public double fps() { return 1000 / frameMs; }
	}

	private FramePerf() {}
	public static boolean active() { return active; }

	/// Starts a measured run: every counter to zero. The timer query is created on its first use.
	public static void start(int repeat) {
		drawRepeat = repeat;
		// Zeroing passStart drops a pass begun before this start.
		passNanos = voxels = gpuSamples = gpuNanos = drawNanos = simNanos = frames = 0;
		passStart = 0;
		frameTimeCount = 0;
		lastFrame = 0; // the first frame after this start pairs with nothing
		// Allocation is counted per thread, so stopStats must run on the thread that called start
		// for the delta to mean anything.
		allocStart = threadAllocated();
		gcCountStart = gcCount();
		gcMillisStart = gcMillis();
		active = true;
	}

	/// Ends the run and summarizes its counts per frame.
	public static String stop() {
		Stats s = stopStats();
		return String.format("%d frames, frame %.2f ms (%.0f fps), capture+simulation %.3f ms, draw CPU %.3f ms, draw GPU %.3f ms, voxels drawn %d",
				s.frames(), s.frameMs(), s.fps(), s.simMs(), s.drawCpuMs(), s.drawGpuMs(), s.voxels());
	}

	/// Ends the run: the pending query is read first, the counters go into a {@link Stats} (frame
	/// times sorted into nearest-rank percentiles, allocation and GC as deltas since the start),
	/// and the draw repeat returns to 1.
	public static Stats stopStats() {
		collectGpu();
		active = false;
		drawRepeat = 1;
		long allocated = threadAllocated() - allocStart;
		// At least 1, so an empty run divides by one instead of zero.
		long n = Math.max(1, frames);
		// times keeps frame order for frameNanos; the sorted copy feeds the percentiles and the 1%
		// lows.
		long[] times = java.util.Arrays.copyOf(frameTimes, frameTimeCount);
		long[] sorted = times.clone();
		java.util.Arrays.sort(sorted);
		long total = 0;
		for (long t : times) total += t;
		// The mean is over recorded intervals, one fewer than frames, since the first frame after
		// start records none.
		double frameMs = total / 1e6 / Math.max(1, times.length);
		/* The 1% lows: the average time of the slowest 1% of frames, as a rate. */
		int slowest = Math.max(1, sorted.length / 100);
		long slowTotal = 0;
		for (int i = sorted.length - slowest; i < sorted.length; ++i) slowTotal += sorted[Math.max(0, i)];
		double low1Fps = sorted.length == 0 ? 0 : 1000 / (slowTotal / 1e6 / slowest);
		// Per-frame counters divide by frames, but GPU time divides by the query results read,
		// since not every frame has a pass.
		return new Stats(frames, frameMs, percentile(sorted, 0.50), percentile(sorted, 0.95), percentile(sorted, 0.99),
				low1Fps, simNanos / 1e6 / n, drawNanos / 1e6 / n, passNanos / 1e6 / n, gpuNanos / 1e6 / Math.max(1, gpuSamples), voxels / n,
				allocated < 0 ? -1 : allocated / 1024.0 / n, gcCount() - gcCountStart, gcMillis() - gcMillisStart, times);
	}

	/// The value below which the {@code p} share of a sorted sample falls (nearest rank), in ms.
	private static double percentile(long[] sorted, double p) {
		if (sorted.length == 0) return 0;
		// Nearest rank: with 200 frames the 95th percentile is index 190; the min keeps p = 1
		// inside the array.
		return sorted[Math.min(sorted.length - 1, (int) Math.floor(p * sorted.length))] / 1e6;
	}

	/// Records the time since the previous frame; {@code nanos} minus the recorded draw counts as
	/// capture and simulation.
	public static void onFrame(long nanos) {
		if (!active) return;
		long now = System.nanoTime();
		if (lastFrame != 0) {
			// The array doubles when full, 8192 then 16384, so no frame of a long run is lost.
			if (frameTimeCount == frameTimes.length) frameTimes = java.util.Arrays.copyOf(frameTimes, frameTimes.length * 2);
			frameTimes[frameTimeCount++] = now - lastFrame;
		}
		lastFrame = now;
		++frames;
		// nanos is the frame's whole CPU work; the draw time gathered since the previous frame is
		// split off from it.
		simNanos += nanos - drawSpent;
		drawNanos += drawSpent;
		drawSpent = 0;
	}

	private static long drawSpent;

	public static void beginDraw() { if (active) drawStart = System.nanoTime(); }
	public static void endDraw(int voxelCount) {
		if (!active) return;
		drawSpent += System.nanoTime() - drawStart;
		voxels += voxelCount;
	}

	public static void beginPass() {
		if (!active) return;
		collectGpu(); // the previous pass's result first
		// A single query object serves every pass; it is created on the first measured pass.
		if (query < 0) query = org.lwjgl.opengl.GL15.glGenQueries();
		org.lwjgl.opengl.GL15.glBeginQuery(org.lwjgl.opengl.GL33.GL_TIME_ELAPSED, query);
		passStart = System.nanoTime();
	}

	public static void endPass() {
		// Returning here also avoids a glEndQuery with no matching glBeginQuery.
		if (!active || passStart == 0) return; // no pass begun
		passNanos += System.nanoTime() - passStart;
		passStart = 0;
		org.lwjgl.opengl.GL15.glEndQuery(org.lwjgl.opengl.GL33.GL_TIME_ELAPSED);
		queryPending = true;
	}

	private static long passStart, passNanos;

	/// Reads a pending GPU timer result into the counters.
	private static void collectGpu() {
		if (!queryPending) return;
		// With GL_QUERY_RESULT the read waits until the GPU has the result, so it can stall the
		// calling thread.
		gpuNanos += org.lwjgl.opengl.GL33.glGetQueryObjecti64(query, org.lwjgl.opengl.GL15.GL_QUERY_RESULT);
		++gpuSamples;
		queryPending = false;
	}

	/// The bytes the current thread allocated, or -1 where the JVM does not report it.
	private static long threadAllocated() {
		// Only the com.sun.management extension reports per-thread allocation.
		if (java.lang.management.ManagementFactory.getThreadMXBean() instanceof com.sun.management.ThreadMXBean tmx)
			return tmx.getCurrentThreadAllocatedBytes();
		return -1;
	}

	private static long gcCount() {
		long count = 0;
		// getCollectionCount returns -1 for a collector that does not report it; the max drops
		// those.
		for (java.lang.management.GarbageCollectorMXBean gc : java.lang.management.ManagementFactory.getGarbageCollectorMXBeans()) count += Math.max(0, gc.getCollectionCount());
		return count;
	}

	private static long gcMillis() {
		long millis = 0;
		for (java.lang.management.GarbageCollectorMXBean gc : java.lang.management.ManagementFactory.getGarbageCollectorMXBeans()) millis += Math.max(0, gc.getCollectionTime());
		return millis;
	}
}
