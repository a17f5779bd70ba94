// Stand-in for the host class net.minecraft.client.renderer.GameRenderer: not rebuilt; only what the mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.GpuFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

import org.joml.Matrix4f;

public class GameRenderer {
    private final Camera mainCamera = new Camera();
    // Sized like the default window; the host resizes it with the window.
    private final RenderTarget mainRenderTarget = new TextureTarget("Main", 854, 480, GpuFormat.RGBA8_UNORM, GpuFormat.D32_FLOAT);

    private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();

    // One frame of the level: the camera follows the player, the level is drawn from it, then in first person the hands.
    public void renderLevel(float partialTick, SubmitNodeCollector collector) {
        Minecraft mc = Minecraft.getInstance();
        mainCamera.alignWithEntity(mc.player, mc.options.getCameraType(), partialTick);
        Window window = mc.getWindow();
        Matrix4f projection = new Matrix4f().setPerspective((float) Math.toRadians(70.0), (float) window.getWidth() / window.getHeight(),
            0.05F, mc.options.renderDistance().get() * 64.0F);
        Matrix4f modelView = new Matrix4f().rotationX((float) Math.toRadians(mainCamera.xRot()))
            .rotateY((float) Math.toRadians(mainCamera.yRot() + 180.0F));
        mc.levelRenderer.renderLevel(mc.level, mainCamera, modelView, projection, partialTick, collector);
        if (!mainCamera.isDetached()) {
            int light = mc.getEntityRenderDispatcher().getPackedLightCoords(mc.player, partialTick);
            itemInHandRenderer.renderHandsWithItems(partialTick, new PoseStack(), collector, mc.player, light);
        }
    }

    public Camera mainCamera() {
        return mainCamera;
    }

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }
}
