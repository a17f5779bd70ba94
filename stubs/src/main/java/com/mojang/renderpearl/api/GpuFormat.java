// Stand-in for the host class com.mojang.renderpearl.api.GpuFormat: not rebuilt; only what the mod calls.
package com.mojang.renderpearl.api;

public enum GpuFormat {
    RGBA8_UNORM(4),
    D32_FLOAT(4);

    private final int blockSize;

    GpuFormat(int blockSize) {
        this.blockSize = blockSize;
    }

    /** Bytes per texel. */
    public int blockSize() {
        return blockSize;
    }
}
