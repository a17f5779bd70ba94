/*
 * Records the quads a model draws, for a player, an arm or any living entity, into a RawQuads
 * buffer. record clears the buffer and runs a draw through ModelDraw with spy as its target.
 * bufferFor answers each render type with a quad recorder, the glint collector or a muted sink.
 * All quad recorders write through the one shared QuadSink, so quads land in draw order, each with
 * a material index per render type. Afterwards record loads each texture's image, rejects
 * non-finite positions and marks glinting quads.
 */
package fr.jallarex.client.swarm;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import fr.jallarex.client.render.DrawTarget;
import fr.jallarex.client.render.VoxelTypes;
import fr.jallarex.client.swarm.mc26.ModelDraw;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

import org.slf4j.Logger;

public final class BodyCapture {
	private static final Logger LOG = LogUtils.getLogger();

	/**
	 * Raised only while record runs a draw, and lowered in finally even when the draw throws.
	 */
	private static boolean capturing;
	/**
	 * Shared by all instances, so only the first failed capture is logged.
	 */
	private static boolean failureLogged;

	public static boolean isCapturing() {
		return capturing;
	}

	/**
	 * Remembers, across all captures, whether a render type yields a texture.
	 */
	private static final Map<RenderType, Optional<Identifier>> TEXTURE_OF = new IdentityHashMap<>();

	private static final class QuadSink {
		RawQuads target;
		/**
		 * Index of the last vertex written, with -1 meaning none yet. end drops an unfinished
		 * quad: 11 vertices, index 10, make 2 quads.
		 */
		int vertex = -1;

		void begin(RawQuads quads) {
			target = quads;
			vertex = -1;
		}

		int end() {
			target.quadCount = (vertex + 1) / 4;
			return target.quadCount;
		}
	}

	private static final class QuadRecorder extends SpyConsumer {
		private final QuadSink sink;
		private final int material;

		QuadRecorder(QuadSink sink, int material) {
			this.sink = sink;
			this.material = material;
		}

		@Override
		protected void onVertex(float x, float y, float z) {
			// Every recorder advances this one counter. Material and a default opaque white colour
			// are set at each quad's first corner.
			int vertex = ++sink.vertex;
			RawQuads target = sink.target;
			target.ensureQuads(vertex / 4 + 1);
			target.pos[vertex * 3] = x;
			target.pos[vertex * 3 + 1] = y;
			target.pos[vertex * 3 + 2] = z;
			if (vertex % 4 == 0) {
				target.material[vertex / 4] = material;
				target.color[vertex / 4] = 0xFFFFFFFF;
			}
		}

		@Override
		protected void onUv(float u, float v) {
			int vertex = sink.vertex;
			// UV goes to the vertex added last, while normal and colour are kept only from a
			// quad's first corner.
			if (vertex < 0) return;
			sink.target.uv[vertex * 2] = u;
			sink.target.uv[vertex * 2 + 1] = v;
		}

		@Override
		protected void onNormal(float x, float y, float z) {
			int vertex = sink.vertex;
			if (vertex < 0 || vertex % 4 != 0) return;
			int q = vertex / 4;
			sink.target.normal[q * 3] = x;
			sink.target.normal[q * 3 + 1] = y;
			sink.target.normal[q * 3 + 2] = z;
		}

		@Override
		protected void onColor(int red, int green, int blue, int alpha) {
			int vertex = sink.vertex;
			if (vertex < 0 || vertex % 4 != 0) return;
			sink.target.color[vertex / 4] = alpha << 24 | red << 16 | green << 8 | blue;
		}
	}

	private final QuadSink sink = new QuadSink();
	private final Map<RenderType, VertexConsumer> recorders = new IdentityHashMap<>();
	private Identifier skin;
	private Set<RenderType> skinTypes = Set.of();
	private boolean allLayers;
	private boolean withArmor;

	private final LongOpenHashSet glintKeys = new LongOpenHashSet();
	private final GlintRecorder glintRecorder = new GlintRecorder(glintKeys);

	private final DrawTarget spy = this::bufferFor;

	public boolean capture(AbstractClientPlayer player, float partialTick, RawQuads out) {
		useSkin(player);
		withArmor = true;
		return record(player, out, () -> ModelDraw.entity(player, partialTick, spy));
	}

	public boolean captureEntity(LivingEntity entity, float partialTick, RawQuads out) {
		allLayers = true;
		withArmor = false;
		return record(entity, out, () -> ModelDraw.entity(entity, partialTick, spy));
	}

	public boolean captureArm(AbstractClientPlayer player, HumanoidArm arm, RawQuads out) {
		useSkin(player);
		withArmor = false;
		boolean[] drawn = {false};
		// Succeeds only when recording worked and ModelDraw.arm reported drawing.
		return record(player, out, () -> drawn[0] = ModelDraw.arm(player, arm, spy)) && drawn[0];
	}

	private void useSkin(AbstractClientPlayer player) {
		allLayers = false;
		Identifier texture = player.getSkin().body().texturePath();
		// The skin's render types are looked up again only when the texture changes.
		if (!texture.equals(skin)) {
			skin = texture;
			skinTypes = Set.of(VoxelTypes.skinTypes(texture));
		}
	}

	private boolean record(Entity entity, RawQuads out, java.lang.Runnable render) {
		out.types.clear();
		out.textures.clear();
		out.covering.clear();
		out.glinting.clear();
		// Material indices belong to one capture, so the type-to-recorder map is rebuilt each
		// time.
		recorders.clear();
		glintKeys.clear();
		glintRecorder.vertex = 0;
		// In skin mode material 0 is the skin, matching the recorders with material 0 that
		// bufferFor gives skin types. With all layers, the first textured type takes index 0.
		if (!allLayers) {
			out.types.add(VoxelTypes.entityTranslucent(skin));
			out.textures.add(skin);
		}
		sink.begin(out);
		capturing = true;
		try {
			render.run();
		} catch (RuntimeException e) {
			if (!failureLogged) {
				failureLogged = true;
				LOG.warn("Skin Deep: could not capture the model of {}", entity.getName().getString(), e);
			}
			// Sets quadCount from the vertices recorded before the failure.
			sink.end();
			return false;
		} finally {
			capturing = false;
		}
		if (out.images.length != out.textures.size()) out.images = new SkinPixels.Image[out.textures.size()];
		for (int m = 0; m < out.textures.size(); m++) out.images[m] = SkinPixels.get(out.textures.get(m));
		int quads = sink.end();
		// Each quad holds 12 floats: four corners of three coordinates each.
		for (int i = 0; i < quads * 12; i++) {
			if (!Float.isFinite(out.pos[i])) return false;
		}
		// A quad glints if its material carries glint or a glint overlay was drawn at its first corner.
		for (int q = 0; q < quads; q++) {
			out.glint[q] = out.glinting.get(out.material[q]) || (!glintKeys.isEmpty()
				&& glintKeys.contains(positionKey(out.pos[q * 12], out.pos[q * 12 + 1], out.pos[q * 12 + 2])));
		}
		return quads > 0;
	}

	private static long positionKey(float x, float y, float z) {
		// Positions snap to 1/4096 and keep 21 bits per axis, so 0.5 becomes 2048. Negative values
		// wrap within the mask, and values 512 apart share a key.
		long qx = Math.round(x * 4096.0F) & 0x1FFFFFL;
		long qy = Math.round(y * 4096.0F) & 0x1FFFFFL;
		long qz = Math.round(z * 4096.0F) & 0x1FFFFFL;
		return qx << 42 | qy << 21 | qz;
	}

	private static final class GlintRecorder extends SpyConsumer {
		private final LongOpenHashSet keys;
		private int vertex;

		GlintRecorder(LongOpenHashSet keys) {
			this.keys = keys;
		}

		@Override
		protected void onVertex(float x, float y, float z) {
			// One counter spans all glint overlay types, so every fourth vertex is keyed, counting
			// from the first overlay vertex.
			if (vertex++ % 4 == 0) keys.add(positionKey(x, y, z));
		}
	}

	public Identifier skin() {
		return skin;
	}

	private VertexConsumer bufferFor(RenderType type) {
		VertexConsumer recorder = recorders.get(type);
		if (recorder != null) return recorder;
		boolean armor = VoxelTypes.isArmor(type);
		// Glint overlays are collected only for whole entities or captures with armour. In arm
		// captures they fall through to the muted sink.
		if ((allLayers || withArmor) && VoxelTypes.isGlintOverlay(type)) {
			recorder = glintRecorder;
		} else if (!allLayers && skinTypes.contains(type)) {
			recorder = new QuadRecorder(sink, 0);
		} else {
			// In skin mode only armour types pass, and only when armour is wanted. Muted answers
			// are not cached.
			if (!allLayers && (!withArmor || !armor)) return MutedConsumer.INSTANCE;
			Optional<Identifier> texture = TEXTURE_OF.computeIfAbsent(type, BodyCapture::voxelTexture);
			if (texture.isEmpty()) return MutedConsumer.INSTANCE;
			RawQuads out = sink.target;
			out.types.add(type);
			out.textures.add(texture.get());
			// Armour other than elytra counts as covering. The new material's index is its
			// position in types.
			if (armor && !VoxelTypes.isElytra(type)) out.covering.set(out.types.size() - 1);
			if (VoxelTypes.carriesGlint(type)) out.glinting.set(out.types.size() - 1);
			recorder = new QuadRecorder(sink, out.types.size() - 1);
		}
		recorders.put(type, recorder);
		return recorder;
	}

	private static Optional<Identifier> voxelTexture(RenderType type) {
		String name = VoxelTypes.name(type);
		// Unnamed types, glint overlays and names with these fragments give no texture, so
		// bufferFor mutes them.
		if (name.isEmpty() || VoxelTypes.isGlintOverlay(type) || name.startsWith("text")
			|| name.contains("lines") || name.contains("outline") || name.contains("energy_swirl")
			|| name.contains("breeze_wind") || name.contains("leash") || name.contains("lightning")
			|| name.contains("shadow") || name.contains("beam")) {
			return Optional.empty();
		}
		return VoxelTypes.texture(type);
	}

	private static final class MutedConsumer extends SpyConsumer {
		static final MutedConsumer INSTANCE = new MutedConsumer();

		@Override
		protected void onVertex(float x, float y, float z) {
		}
	}
}
