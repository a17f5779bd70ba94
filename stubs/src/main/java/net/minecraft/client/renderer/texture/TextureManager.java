// Stand-in for the host class net.minecraft.client.renderer.texture.TextureManager: not rebuilt; only what the mod calls.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> byPath = new HashMap<>();

    public void register(Identifier location, AbstractTexture texture) {
        byPath.put(location, texture);
    }

    /** The texture registered at {@code location}, or null: the stand-in loads nothing from files. */
    public AbstractTexture getTexture(Identifier location) {
        return byPath.get(location);
    }
}
