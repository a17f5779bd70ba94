// Stand-in for the host class net.minecraft.client.renderer.texture.TextureManager: not rebuilt; only what the mod calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> byPath = new HashMap<>();

    public void register(Identifier location, AbstractTexture texture) {
        byPath.put(location, texture);
    }

    /**
     * The texture registered at {@code location}; a missing one is loaded and registered. The stand-in has no
     * files: a loaded texture is 64 × 64 opaque pixels, one colour per 4 × 4 patch, drawn from the location.
     */
    public AbstractTexture getTexture(Identifier location) {
        return byPath.computeIfAbsent(location, id -> {
            NativeImage image = new NativeImage(NativeImage.Format.RGBA, 64, 64, false);
            for (int y = 0; y < 64; y++) {
                for (int x = 0; x < 64; x++) {
                    image.setPixel(x, y, 0xFF000000 | (id.hashCode() * 31 + (y / 4) * 16 + x / 4) * 0x9E3779B1 >>> 8);
                }
            }
            return new DynamicTexture(id::toString, image);
        });
    }
}
