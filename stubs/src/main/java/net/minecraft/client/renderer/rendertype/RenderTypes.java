// Stand-in for the host class net.minecraft.client.renderer.rendertype.RenderTypes: not rebuilt; only what the mod calls.
package net.minecraft.client.renderer.rendertype;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;

/** One render type per name and texture, made on first use and kept, so types compare by identity. */
public class RenderTypes {
    private static final Identifier ARMOR_GLINT = Identifier.fromNamespaceAndPath("minecraft", "textures/misc/enchanted_glint_armor.png");
    private static final Map<String, RenderType> TYPES = new ConcurrentHashMap<>();

    private static RenderType of(String name, Identifier texture) {
        return TYPES.computeIfAbsent(name + " " + texture, key -> RenderType.create(name, RenderSetup.builder(
                RenderPipeline.builder().withLocation(Identifier.fromNamespaceAndPath("minecraft", "pipeline/" + name)).build())
            .withTexture("Sampler0", texture).createRenderSetup()));
    }

    public static RenderType entitySolid(Identifier texture) {
        return of("entity_solid", texture);
    }

    public static RenderType entityCutout(Identifier texture) {
        return of("entity_cutout", texture);
    }

    public static RenderType entityTranslucent(Identifier texture) {
        return of("entity_translucent", texture);
    }

    public static RenderType entityTranslucentCull(Identifier texture) {
        return of("entity_translucent_cull", texture);
    }

    public static RenderType itemTranslucent(Identifier texture) {
        return of("item_translucent", texture);
    }

    public static RenderType entityShadow(Identifier texture) {
        return of("entity_shadow", texture);
    }

    public static RenderType eyes(Identifier texture) {
        return of("eyes", texture);
    }

    public static RenderType trimmedArmorGlint() {
        return of("armor_entity_glint", ARMOR_GLINT);
    }

    public static RenderType solidMovingBlock() {
        return of("solid_moving_block", TextureAtlas.LOCATION_BLOCKS);
    }

    public static RenderType cutoutMovingBlock() {
        return of("cutout_moving_block", TextureAtlas.LOCATION_BLOCKS);
    }

    public static RenderType translucentMovingBlock() {
        return of("translucent_moving_block", TextureAtlas.LOCATION_BLOCKS);
    }
}
