// Stand-in for the game's native window, a mixin of the stand-in loader (standin.mixins.json): not rebuilt. The
// stand-in game opens no SDL window, so a resize of its window (handle) reaches the stand-in's window instead of SDL.
package net.neoforged.fml.loading.mixin.window;

import net.minecraft.client.Minecraft;
import org.lwjgl.sdl.SDLVideo;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SDLVideo.class)
public abstract class SDLVideoMixin {
    // The game's window takes the new size and lays its screen out again; any other handle is no window.
    @Inject(method = "SDL_SetWindowSize", at = @At("HEAD"), cancellable = true)
    private static void standIn$setWindowSize(long window, int width, int height, CallbackInfoReturnable<Boolean> cir) {
        Minecraft minecraft = Minecraft.getInstance();
        boolean ours = minecraft != null && minecraft.getWindow().handle() == window;
        if (ours) minecraft.resizeWindow(width, height);
        cir.setReturnValue(ours);
    }
}
