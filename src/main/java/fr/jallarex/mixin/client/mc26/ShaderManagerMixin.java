/*
 * Tells HeavenSky each time the shader manager finishes applying a resource reload.
 */
package fr.jallarex.mixin.client.mc26;

import fr.jallarex.client.render.mc26.HeavenSky;

import net.minecraft.client.renderer.ShaderManager;
import net.minecraft.server.packs.resources.ResourceManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Once the shaders are reloaded, the sky may try compiling its pipelines again. */
@Mixin(ShaderManager.class)
public abstract class ShaderManagerMixin {

    @Inject(method = "apply", at = @At("TAIL"))
    private void jallarex$shadersReloaded(ResourceManager resources, CallbackInfo ci) {
        // Runs after vanilla's apply has finished, so the new shaders are in place when HeavenSky
        // is told.
        HeavenSky.reload();
    }
}
