package fr.jallarex.client.render.mc26;

import com.mojang.logging.LogUtils;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import fr.jallarex.JallaRex;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.function.Function;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.oit.OitPipelineSet;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

import org.slf4j.Logger;

/**
 * A glow render type. Unlit and additive: overlapping glows add up to something brighter.
 * <p>
 * One render type per texture is created and kept. Under an Iris shader pack the game's own eyes render type is
 * used instead.
 */
public final class GlowType {

    /** The glow itself: unlit, additive, no depth writes. */
    private static final RenderPipeline PIPELINE = RenderPipeline.builder(
            RenderPipelines.ENTITY_NO_LIGHTMAP_SNIPPET, RenderPipelines.EYES_SNIPPET)
        .withLocation(JallaRex.id("pipeline/glow"))
        .withColorTargetState(new ColorTargetState(BlendFunction.ADDITIVE))
        .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
        .build();

    /**
     * Pipelines for order-independent transparency: the same eyes snippet, kept additive by the
     * define.
     */
    private static final OitPipelineSet OIT = OitPipelineSet.builder("jallarex_glow",
            RenderPipeline.builder(RenderPipelines.OIT_ENTITY_SNIPPET, RenderPipelines.EYES_SNIPPET)
                .withShaderDefine("OIT_ADDITIVE")
        ).build();

    /**
     * Memoized, so each texture gets one render type, built on first use and kept for the life of
     * the game.
     */
    private static final Function<Identifier, RenderType> TYPES = Util.memoize(texture -> RenderType.create("jallarex_glow",
        RenderSetup.builder(PIPELINE).setOitPipelines(OIT).withTexture("Sampler0", texture).sortOnUpload().createRenderSetup()));

    private static final Logger LOG = LogUtils.getLogger();

    /** Whether Iris has been looked up yet. */
    private static boolean resolved;
    /** Iris's API singleton, if Iris is there. */
    private static Object irisApi;
    /** Asked each render for whether a shader pack is in use, if Iris is there. */
    private static MethodHandle packInUse;

    private GlowType() {}

    /**
     * The check runs on every call, so turning a shader pack on or off switches types without a
     * reload.
     */
    public static RenderType of(Identifier texture) {
        // under a shader pack, fall back to the game's eyes render type
        return shaderPackInUse() ? RenderTypes.eyes(texture) : TYPES.apply(texture);
    }

    /**
     * Whether an Iris shader pack is in use. Iris is looked up once; any failure to ask it counts as no pack.
     */
    private static boolean shaderPackInUse() {
        // The flag is set before the lookup, so a lookup that throws is never tried again.
        if (!resolved) {
            resolved = true;
            try {
                Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                MethodHandles.Lookup lookup = MethodHandles.publicLookup();
                irisApi = lookup.findStatic(api, "getInstance", MethodType.methodType(api)).invoke();
                packInUse = lookup.findVirtual(api, "isShaderPackInUse",
                    MethodType.methodType(boolean.class));
            } catch (ClassNotFoundException ignored) {
                // no Iris: no shader pack to ask about
            } catch (Throwable t) {
                LOG.warn("Iris is not as expected: the mod's glows keep their own look under a shader pack", t);
                packInUse = null;
            }
        }
        // No Iris, or an Iris whose API did not match, counts as no shader pack.
        if (packInUse == null) return false;
        try {
            return (boolean) packInUse.invoke(irisApi);
        } catch (Throwable t) {
            LOG.warn("Iris could not say whether a shader pack is in use; the mod's glows keep their own look", t);
            // A call that throws turns the question off for good. From then on the mod's own glow
            // type is always used.
            packInUse = null;
            return false;
        }
    }
}
