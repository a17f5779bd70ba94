// Stand-in for the host class net.minecraft.client.Screenshot: not rebuilt; only what the mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.File;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public class Screenshot {
    /** The stand-in's targets hold no drawn pixels, so nothing is saved and nothing is reported. */
    public static void grab(File gameDirectory, String name, RenderTarget target, int downscale, Consumer<Component> callback) {
    }
}
