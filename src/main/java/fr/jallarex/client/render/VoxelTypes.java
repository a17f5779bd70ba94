package fr.jallarex.client.render;

import fr.jallarex.client.render.mc26.GlowType;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * Names for the render types the voxel passes use, mapped onto vanilla entity render types, plus helpers that
 * classify render types by name and texture.
 */
public final class VoxelTypes {
    private VoxelTypes() {
    }

    public static RenderType entityTranslucent(Identifier texture) {
        return RenderTypes.entityTranslucent(texture);
    }

    /**
     * Translucent entity type over the block atlas.
     */
    public static RenderType fluid() {
        return entityTranslucent(TextureAtlas.LOCATION_BLOCKS);
    }

    public static RenderType entityCutoutNoCull(Identifier texture) {
        return RenderTypes.entityCutout(texture);
    }

    /**
     * Cached cutout twins of translucent entity layers, keyed by identity. The twin is null for layers that are not
     * {@code entity_translucent} or have no texture.
     */
    private static final Map<RenderType, Optional<RenderType>> UNSORTED_TWINS = new IdentityHashMap<>();

    /**
     * Stores Optional rather than null so that types with no twin are cached too, since
     * computeIfAbsent stores nothing when its function returns null.
     */
    @Nullable
    public static RenderType unsortedTwin(RenderType type) {
        return UNSORTED_TWINS
                .computeIfAbsent(
                        type,
                        t -> name(t).equals("entity_translucent")
                                ? texture(t).map(VoxelTypes::entityCutoutNoCull)
                                : Optional.empty())
                .orElse(null);
    }

    public static RenderType glow(Identifier texture) {
        return GlowType.of(texture);
    }

    public static RenderType armorGlint() {
        return RenderTypes.trimmedArmorGlint();
    }

    /**
     * The render types a skin texture can be drawn with, translucent first.
     */
    public static RenderType[] skinTypes(Identifier skin) {
        return new RenderType[] { RenderTypes.entityTranslucent(skin), RenderTypes.entityCutout(skin),
                RenderTypes.entitySolid(skin), RenderTypes.entityTranslucentCull(skin), RenderTypes.itemTranslucent(skin) };
    }

    public static String name(RenderType type) {
        // The name is what every classifier here matches on.
        return type.name;
    }

    public static Optional<Identifier> texture(RenderType type) {
        // Sampler0 is the type's primary texture binding. The result is empty when nothing is
        // bound there.
        RenderSetup.TextureBinding binding = type.state.textures.get("Sampler0");
        return binding != null ? Optional.of(binding.location()) : Optional.empty();
    }

    /**
     * True when the layer's texture is the enchanted glint sheet.
     */
    public static boolean isGlintOverlay(RenderType type) {
        // Substring match on the path, so any texture whose path contains that text counts.
        return texture(type).map(t -> t.getPath().contains("enchanted_glint")).orElse(false);
    }

    /**
     * True for layers whose name mentions glint but that are not the glint overlay itself.
     */
    public static boolean carriesGlint(RenderType type) {
        return name(type).contains("glint") && !isGlintOverlay(type);
    }

    public static boolean isArmor(RenderType type) {
        // A glint overlay is excluded even when its name starts with armor.
        return name(type).startsWith("armor") && !isGlintOverlay(type);
    }

    /**
     * Elytra among the armor layers, judged by texture path: elytra or wings textures, or a texture under
     * {@code skins/}.
     */
    public static boolean isElytra(RenderType type) {
        if (!isArmor(type)) {
            return false;
        }
        return texture(type).map(t -> {
            String path = t.getPath();
            // Any one of these path tests is enough.
            return path.contains("elytra") || path.contains("/wings/") || path.startsWith("skins/");
        }).orElse(false);
    }
}
