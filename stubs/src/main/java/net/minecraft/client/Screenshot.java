// Stand-in for the host class net.minecraft.client.Screenshot: not rebuilt; only what the mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public class Screenshot {
    // The names of the screenshots asked for, in order.
    public static final List<String> taken = new ArrayList<>();

    /** The stand-in's targets hold no drawn pixels, so only the name is recorded: nothing is saved or reported. */
    public static void grab(File gameDirectory, String name, RenderTarget target, int downscale, Consumer<Component> callback) {
        taken.add(name);
    }
}
