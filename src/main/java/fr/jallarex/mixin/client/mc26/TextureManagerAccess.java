/*
 * Exposes the texture manager's byPath map, which keys each registered texture by its identifier.
 */
package fr.jallarex.mixin.client.mc26;

import java.util.Map;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(TextureManager.class)
public interface TextureManagerAccess {
    @Accessor("byPath")
    Map<Identifier, AbstractTexture> jallarex$byPath();
}
