// Stand-in for the host class net.minecraft.client.renderer.GameRenderer: not rebuilt; only what the mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.renderpearl.api.GpuFormat;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera mainCamera = new Camera();
    // Sized like the default window; the host resizes it with the window.
    private final RenderTarget mainRenderTarget = new TextureTarget("Main", 854, 480, GpuFormat.RGBA8_UNORM, GpuFormat.D32_FLOAT);

    public Camera mainCamera() {
        return mainCamera;
    }

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }
}
