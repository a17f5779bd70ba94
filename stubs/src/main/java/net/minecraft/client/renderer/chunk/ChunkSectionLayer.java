// Stand-in for the host class net.minecraft.client.renderer.chunk.ChunkSectionLayer: not rebuilt; only what the mod calls.
package net.minecraft.client.renderer.chunk;

public enum ChunkSectionLayer {
    SOLID,
    CUTOUT,
    TRANSLUCENT
}
