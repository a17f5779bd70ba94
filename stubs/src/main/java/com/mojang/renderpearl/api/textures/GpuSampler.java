// Stand-in for the host class com.mojang.renderpearl.api.textures.GpuSampler: not rebuilt; only what the mod calls.
package com.mojang.renderpearl.api.textures;

public class GpuSampler {
    private final FilterMode filter;

    public GpuSampler(FilterMode filter) {
        this.filter = filter;
    }

    public FilterMode filter() {
        return filter;
    }
}
