package fr.jallarex.mixin.client.mc26;

import fr.jallarex.client.render.TerrainOverlay;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.RenderRegionCache;
import net.minecraft.client.renderer.chunk.RenderSectionRegion;
import net.minecraft.core.SectionPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Runs on every createRegion call, so a section is reported again each time a region is created
 * for it.
 */
@Mixin(RenderRegionCache.class)
public abstract class RenderRegionCacheMixin {

    /** Signale à {@link TerrainOverlay} chaque section dont la région de rendu est créée. */
    @Inject(method = "createRegion", at = @At("HEAD"))
    private void jallarex$watchSection(ClientLevel level, long sectionNode,
                                       CallbackInfoReturnable<RenderSectionRegion> cir) {
        // sectionNode is a packed long, and SectionPos unpacks section coordinates, not block
        // ones.
        TerrainOverlay.onRegion(SectionPos.x(sectionNode), SectionPos.y(sectionNode), SectionPos.z(sectionNode));
    }
}
