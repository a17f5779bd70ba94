// Stand-in for the host class net.minecraft.client.renderer.chunk.RenderSectionRegion: not rebuilt; only what the mod calls.
package net.minecraft.client.renderer.chunk;

import net.minecraft.client.multiplayer.ClientLevel;

/** The blocks a section is meshed from: here the level itself and the section's coordinates. */
public record RenderSectionRegion(ClientLevel level, int sectionX, int sectionY, int sectionZ) {
}
