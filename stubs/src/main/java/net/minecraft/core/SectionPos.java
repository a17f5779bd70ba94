// Stand-in for the host class net.minecraft.core.SectionPos: not rebuilt; only what the mod calls.
package net.minecraft.core;

// A 16x16x16 section's coordinates; packed as 22 bits x, 22 bits z, 20 bits y.
public class SectionPos extends Vec3i {
    public SectionPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static int blockToSectionCoord(int block) { return block >> 4; }

    public static long asLong(int x, int y, int z) {
        return ((x & 0x3FFFFFL) << 42) | ((z & 0x3FFFFFL) << 20) | (y & 0xFFFFFL);
    }

    public static int x(long packed) { return (int) (packed >> 42); }
    public static int y(long packed) { return (int) (packed << 44 >> 44); }
    public static int z(long packed) { return (int) (packed << 22 >> 42); }

    public int x() { return x; }
    public int y() { return y; }
    public int z() { return z; }
}
