/*
 * Lets TerrainOverlay follow the creation of section render regions: it is told about every
 * section whose region is created, and it can force an all-air section it covers to be built. Both
 * hooks unpack the same packed section node into section x, y and z with SectionPos.
 */
package fr.jallarex.mixin.client.mc26;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import fr.jallarex.client.render.TerrainOverlay;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.RenderRegionCache;
import net.minecraft.client.renderer.chunk.RenderSectionRegion;
import net.minecraft.core.SectionPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RenderRegionCache.class)
public abstract class RenderRegionCacheMixin {

    /** Signale à {@link TerrainOverlay} chaque section dont la région de rendu est créée. */
    @Inject(method = "createRegion", at = @At("HEAD"))
    private void jallarex$watchSection(ClientLevel level, long sectionNode,
                                       CallbackInfoReturnable<RenderSectionRegion> cir) {
        // This runs at HEAD, so the overlay hears about the section before the air check further
        // down the same method.
        TerrainOverlay.onRegion(SectionPos.x(sectionNode), SectionPos.y(sectionNode), SectionPos.z(sectionNode));
    }

    /** An all-air section the overlay covers is built anyway, so its block reads reach the overlay. */
    @ModifyExpressionValue(method = "createRegion", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/chunk/LevelChunkSection;hasOnlyAir()Z"))
    private boolean jallarex$buildOverlaid(boolean onlyAir, @Local(argsOnly = true) long sectionNode) {
        // The result stays true only for an all-air section the overlay doesn't cover. For
        // example, an all-air section that is covered turns true into false, so createRegion
        // handles it as a non-empty section.
        return onlyAir && !TerrainOverlay.coversSection(SectionPos.x(sectionNode), SectionPos.y(sectionNode), SectionPos.z(sectionNode));
    }
}
