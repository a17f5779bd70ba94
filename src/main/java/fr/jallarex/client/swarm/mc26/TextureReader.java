package fr.jallarex.client.swarm.mc26;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.textures.GpuTexture;

import fr.jallarex.client.swarm.SkinPixels;
import fr.jallarex.mixin.client.mc26.TextureManagerAccess;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.ARGB;

import org.jetbrains.annotations.Nullable;

/**
 * Reads textures as `SkinPixels` images.
 *
 * <p>A dynamic texture is read from its pixels, a resource-backed one from its decoded file, and
 * any other texture is copied back from the GPU asynchronously.
 */
public final class TextureReader {

    /**
     * Key present with a null value: copy pending. Key with an image: finished and not yet handed
     * out. No key: no read started.
     */
    private static final Map<Identifier, SkinPixels.Image> GPU_READS = new HashMap<>();

    private TextureReader() {}

    /** The image of one texture, or `null` when it is unknown, unreadable or still being read back. */
    @Nullable
    public static SkinPixels.Image read(Identifier location) {
        TextureManager textures = Minecraft.getInstance().getTextureManager();
        AbstractTexture texture =
                ((TextureManagerAccess) textures).jallarex$byPath().get(location);
        // Only `textures/` paths fall back to `getTexture`; other locations are looked up only,
        // never loaded.
        if (texture == null && location.getPath().startsWith("textures/")) {
            texture = textures.getTexture(location);
        }
        if (texture == null) {
            return null;
        }
        // A dynamic texture without pixels falls through to the resource and GPU paths.
        if (texture instanceof DynamicTexture dynamic && dynamic.getPixels() != null) {
            return fromImage(dynamic.getPixels());
        }
        Optional<Resource> resource =
                Minecraft.getInstance().getResourceManager().getResource(location);
        if (resource.isPresent()) {
            try (InputStream in = resource.get().open(); NativeImage image = NativeImage.read(in)) {
                return fromImage(image);
            } catch (IOException ignored) {
                // A resource that fails to open or decode gives null without trying the GPU copy.
                return null;
            }
        }
        return readBack(location, texture.getTexture());
    }

    private static SkinPixels.Image fromImage(NativeImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Row-major: in a 64-wide image, pixel (3, 2) lands at index 2 * 64 + 3 = 131.
                argb[y * width + x] = image.getPixel(x, y);
            }
        }
        return SkinPixels.Image.ifDrawn(width, height, argb);
    }

    /*
     * Starts an asynchronous GPU-to-buffer copy and returns null; later calls return null while the
     * copy is pending and hand out the finished image once.
     */
    @Nullable
    private static SkinPixels.Image readBack(Identifier location, GpuTexture texture) {
        // A null value means the copy is still running; the caller gets null again.
        if (GPU_READS.containsKey(location)) {
            SkinPixels.Image done = GPU_READS.get(location);
            if (done != null) {
                // Removing the finished image means the next call for this location starts a new
                // copy.
                GPU_READS.remove(location);
            }
            return done;
        }
        // Only mip level 0 is read.
        int width = texture.getWidth(0);
        int height = texture.getHeight(0);
        int texel = texture.getFormat().blockSize();
        // usage 9: copy destination, mappable for reading
        GpuBuffer buffer = RenderSystem.getDevice().createBuffer(() -> "Skin Deep texture read",
                9,
                (long) width * height * texel);
        // Marking pending before the copy is issued keeps a second call from starting another one.
        GPU_READS.put(location, null);
        RenderSystem.getDevice().createCommandEncoder().copyTextureToBuffer(texture, buffer, 0L, () -> {
            try (GpuBufferSlice.MappedView read = buffer.map(true, false)) {
                ByteBuffer data = read.data();
                int[] argb = new int[width * height];
                for (int i = 0; i < argb.length; i++) {
                    // Each texel's first four bytes are read as one ABGR value and converted to
                    // ARGB.
                    argb[i] = ARGB.fromABGR(data.getInt(i * texel));
                }
                GPU_READS.put(location, SkinPixels.Image.ifDrawn(width, height, argb));
            }
            buffer.close();
        }, 0);
        return null;
    }

    /** Drops the pending and finished GPU reads. */
    public static void clear() {
        GPU_READS.clear();
    }
}
