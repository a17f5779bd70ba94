package fr.jallarex.client.render.mc26;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import fr.jallarex.JallaRex;
import fr.jallarex.client.render.HeavenNoise;
import fr.jallarex.client.render.HeavenScene;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MappableRingBuffer;

import org.joml.Matrix4f;
import org.slf4j.Logger;

/**
 * The Ascension's sky, drawn as two full-screen passes. The volume march is a fragment shader
 * ({@code heaven_volume}).
 * <p>
 * Pipeline: a copy of the scene → a half-size volume target → a full-size composite onto the main target.
 */
public final class HeavenSky {

    private static final Logger LOG = LogUtils.getLogger();

    /** The volume pass runs at half the screen's size per axis. */
    private static final int VOLUME_DIVISOR = 2;

    /** The block per-frame data lands in. Std140: a mat4 and five vec4s. */
    private static final int UBO_SIZE = 144;

    /**
     * One layout shared by both pipelines, so the same uniform buffer binds to each pass.
     */
    private static final BindGroupLayout INFO = BindGroupLayout.builder()
        .withUniform("HeavenInfo", UniformType.UNIFORM_BUFFER)
        .build();

    /**
     * Draws into the half-size volume target. The composite reads the result back with linear
     * filtering.
     */
    private static final RenderPipeline VOLUME = RenderPipeline.builder()
        .withLocation(JallaRex.id("pipeline/heaven_volume"))
        .withVertexShader("core/screenquad")
        .withFragmentShader(JallaRex.id("core/heaven_volume"))
        .withBindGroupLayout(INFO)
        .withBindGroupLayout(BindGroupLayout.builder()
            .withUniform("DepthSampler", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("NoiseSampler", UniformType.COMBINED_IMAGE_SAMPLER)
            .build())
        .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
        .withColorTargetState(ColorTargetState.DEFAULT)
        .build();

    private static final RenderPipeline COMPOSITE = RenderPipeline.builder()
        .withLocation(JallaRex.id("pipeline/heaven_composite"))
        .withVertexShader("core/screenquad")
        .withFragmentShader(JallaRex.id("core/heaven_composite"))
        .withBindGroupLayout(INFO)
        .withBindGroupLayout(BindGroupLayout.builder()
            .withUniform("SceneSampler", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("DepthSampler", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("VolumeSampler", UniformType.COMBINED_IMAGE_SAMPLER)
            .build())
        .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
        .withColorTargetState(ColorTargetState.DEFAULT)
        .build();

    /** A failed check memoizes: on a machine that cannot run the sky, the log gets one line, not one per frame. */
    private static boolean failed;

    /** The scene, held next to the main target: the composite samples it while it draws into the main one. */
    private static TextureTarget scene;
    private static TextureTarget scattered;
    private static GpuTexture noise;
    private static GpuTextureView noiseView;
    private static MappableRingBuffer ubo;

    private static final Matrix4f INVERSE = new Matrix4f();

    /** Every frame the sky has been drawn. */
    private static int drawn;

    private HeavenSky() {}

    /**
     * Draws {@code sky} onto the main target. Nothing is drawn when the sky is absent, when compiling has failed
     * before, when the main target lacks a color or depth view, or when the pipelines do not compile.
     */
    public static void draw(HeavenScene sky, double cameraX, double cameraY, double cameraZ, Matrix4f modelView, Matrix4f projection) {
        if (!sky.present() || failed) return;
        Minecraft mc = Minecraft.getInstance();
        RenderTarget main = mc.gameRenderer.mainRenderTarget();
        // Missing views return without setting failed, so the sky is tried again next frame.
        if (main.getColorTextureView() == null || main.getDepthTextureView() == null) return;

        CompiledRenderPipeline volume;
        CompiledRenderPipeline composite;
        // A thrown error and a null pipeline both set failed. Only reload() clears it.
        try {
            volume = RenderSystem.getCompiledPipelineNullable(VOLUME);
            composite = RenderSystem.getCompiledPipelineNullable(COMPOSITE);
        } catch (RuntimeException e) {
            LOG.error("The ascension's sky shaders could not be compiled; the sky stays as it is", e);
            failed = true;
            return;
        }
        if (volume == null || composite == null) {
            LOG.error("The ascension's sky shaders could not be compiled; the sky stays as it is");
            failed = true;
            return;
        }
        // Targets and buffers are made only after both pipelines exist, so a failed compile
        // allocates nothing.
        ready(main);

        GpuDevice device = RenderSystem.getDevice();
        CommandEncoder encoder = device.createCommandEncoder();

        // a copy of the scene, so the composite can read it while it writes into the main target
        scene.copyColorFrom(main);

        // INVERSE becomes (projection × modelView)⁻¹, taking clip space back to camera-relative
        // world space. projection itself is left unchanged.
        projection.mul(modelView, INVERSE).invert();
        // tells the shaders whether clip-space depth runs from 0 to 1
        boolean zeroToOne = device.getDeviceInfo().isZZeroToOne();

        // The ring buffer's current slot is written here. It moves on only after both passes have
        // bound it.
        GpuBuffer info = ubo.currentBuffer();
        try (GpuBufferSlice.MappedView view = info.map(false, true)) {
            // Layout: a mat4 (64 bytes) plus five vec4s (16 each) makes 144, which is UBO_SIZE.
            // Adding a field means growing both that and the shader's block. Positions go in
            // camera-relative, as floats.
            Std140Builder.intoBuffer(view.data())
                .putMat4f(INVERSE)
                .putVec4((float) (sky.centerX - cameraX), (float) (sky.centerY - cameraY), (float) (sky.centerZ - cameraZ), sky.time)
                .putVec4(sky.clouds, sky.hole, sky.beam, sky.beamReach)
                .putVec4(26f, 11f, 70f, 7f)
                .putVec4(sky.darkness * sky.viewerDark, sky.darkness, 2.4f, sky.halo)
                .putVec4((float) (sky.haloX - cameraX), (float) (sky.haloY - cameraY), (float) (sky.haloZ - cameraZ), zeroToOne ? 1f : 0f);
        }

        // Depth and the scene copy are read texel for texel. Noise and the half-size volume are
        // filtered, which smooths the upscale.
        GpuSampler nearest = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        GpuSampler linear = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);

        // Three vertices and no vertex buffer: the screenquad vertex shader makes the covering
        // geometry itself. No depth attachment.
        try (RenderPass pass = encoder.createRenderPass(() -> "Skin Deep heaven volume", scattered.getColorTextureView(), Optional.empty())) {
            pass.setPipeline(volume);
            pass.setUniform("HeavenInfo", info);
            pass.setUniform("DepthSampler", main.getDepthTextureView(), nearest);
            pass.setUniform("NoiseSampler", noiseView, linear);
            pass.draw(3, 1, 0, 0);
        }

        // It writes the main target while sampling its depth and the scene copy, never the main
        // color it draws into.
        try (RenderPass pass = encoder.createRenderPass(() -> "Skin Deep heaven composite", main.getColorTextureView(), Optional.empty())) {
            pass.setPipeline(composite);
            pass.setUniform("HeavenInfo", info);
            pass.setUniform("SceneSampler", scene.getColorTextureView(), nearest);
            pass.setUniform("DepthSampler", main.getDepthTextureView(), nearest);
            pass.setUniform("VolumeSampler", scattered.getColorTextureView(), linear);
            pass.draw(3, 1, 0, 0);
        }

        // Rotating after both passes leaves this frame's slot untouched until the ring comes back
        // to it.
        ubo.rotate();
        // Only frames that reach both passes are counted.
        drawn++;
    }

    /** Frames the sky has been drawn for. */
    public static int drawnFrames() {
        return drawn;
    }

    private static void ready(RenderTarget main) {
        GpuDevice device = RenderSystem.getDevice();
        if (noise == null) {
            // The atlas is read row-major.
            int[] pixels = HeavenNoise.atlas();
            try (NativeImage image = new NativeImage(NativeImage.Format.RGBA, HeavenNoise.WIDTH, HeavenNoise.HEIGHT, false)) {
                for (int y = 0; y < HeavenNoise.HEIGHT; y++) {
                    for (int x = 0; x < HeavenNoise.WIDTH; x++) image.setPixel(x, y, pixels[y * HeavenNoise.WIDTH + x]);
                }
                noise = device.createTexture(() -> "Skin Deep heaven noise", 5,
                    GpuFormat.RGBA8_UNORM, HeavenNoise.WIDTH, HeavenNoise.HEIGHT, 1, 1);
                device.createCommandEncoder().writeToTexture(noise, image);
            }
            noiseView = device.createTextureView(noise);
        }
        if (ubo == null) ubo = new MappableRingBuffer(() -> "Skin Deep heaven info", 130, UBO_SIZE);

        // For example, 1920 × 1080 gives a volume of 960 × 540. A 1-pixel-wide target would divide
        // to 0, so each axis is clamped to 1.
        int w = Math.max(1, main.width / VOLUME_DIVISOR);
        int h = Math.max(1, main.height / VOLUME_DIVISOR);
        if (scene == null) {
            scene = new TextureTarget("Skin Deep heaven scene", main.width, main.height, GpuFormat.RGBA8_UNORM, null);
            scattered = new TextureTarget("Skin Deep heaven volume", w, h, GpuFormat.RGBA8_UNORM, null);
        } else if (scene.width != main.width || scene.height != main.height) {
            scene.resize(main.width, main.height);
            scattered.resize(w, h);
        }
    }

    /** Lets the sky try compiling again after a failure. */
    public static void reload() {
        // Textures and buffers are kept. The next draw simply asks for the pipelines again.
        failed = false;
    }
}
