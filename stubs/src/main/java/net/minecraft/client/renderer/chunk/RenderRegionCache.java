// Stand-in for the host class net.minecraft.client.renderer.chunk.RenderRegionCache: not rebuilt; only what the mod calls.
package net.minecraft.client.renderer.chunk;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.SectionPos;

public class RenderRegionCache {
    public RenderSectionRegion createRegion(ClientLevel level, long sectionNode) {
        return new RenderSectionRegion(level, SectionPos.x(sectionNode), SectionPos.y(sectionNode), SectionPos.z(sectionNode));
    }
}
