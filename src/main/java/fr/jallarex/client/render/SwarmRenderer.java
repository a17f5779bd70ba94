package fr.jallarex.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fr.jallarex.JallaRex;
import fr.jallarex.client.disguise.BlockSkin;
import fr.jallarex.client.disguise.DisguiseShape;
import fr.jallarex.client.disguise.TilePatches;
import fr.jallarex.client.form.PlayerForm;
import fr.jallarex.client.swarm.BlockSwarm;
import fr.jallarex.client.swarm.BodyFrame;
import fr.jallarex.client.swarm.Shapeshift;
import fr.jallarex.client.swarm.Swarm;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Turns {@link Swarm} state into quads in a {@link DrawTarget}. Placement of every voxel is done by
 * {@link VoxelMesher}.
 */
public final class SwarmRenderer {

	/** Full block+sky brightness, for self-lit quads. */
	public static final int FULL_BRIGHT = 0xF000F0;

	/** The nudge toward the camera applied to block-textured quads. */
	private static final float TOWARD_CAMERA = 0.9995F;

	private static final Identifier WHITE = JallaRex.id("textures/misc/white.png");

	/** Growth factor of the glow halo around each wing voxel. */
	private static final float WING_HALO = 1.25F;

	private final VoxelMesher mesh = new VoxelMesher();
	private final float[] offset = new float[3];

	/** Set while drawing the first-person splash, where voxels are faded by their visibility from the eye. */
	private boolean splashOnly;
	private float eyeX, eyeY, eyeZ;

	/** Draws one player's swarm in world space. */
	public void draw(AbstractClientPlayer player, PlayerForm form, Vec3 camera, float partialTick, DrawTarget target) {
		Swarm swarm = form.drawSwarm();
		if (swarm == null) return;

		int light = Minecraft.getInstance().getEntityRenderDispatcher().getPackedLightCoords(player, partialTick);
		mesh.inWorld();
		// With a mob look the disguise is dropped, and block-share pixels draw as ordinary voxels.
		drawSwarm(swarm, form.drawFrame(), form.skin(), form.mobLook() != null ? null : form.disguiseShape(), true, light, overlayOf(player),
				(float) (form.anchorX() - camera.x),
				(float) (form.anchorY() - camera.y),
				(float) (form.anchorZ() - camera.z), target);
	}

	/** The hurt-red overlay the player model gets while hurt or dying. */
	private static int overlayOf(AbstractClientPlayer player) {
		// Selects the red overlay row while hurt or dying, and the normal row otherwise.
		return OverlayTexture.pack(OverlayTexture.u(0), OverlayTexture.v(player.hurtTime > 0 || player.deathTime > 0));
	}

	/** Draws the ghost, translucent, with coordinates relative to the camera. */
	public void drawGhost(BodyFrame body, Identifier skin, Vec3 offset, DrawTarget target) {
		if (body.count == 0) return;
		mesh.inWorld();
		int materials = materialCount(body);
		for (int material = 0; material < materials; material++) {
			// Falls back to the skin when there is no texture array or it has no entry for this
			// material.
			Identifier texture = body.textures != null && material < body.textures.length ? body.textures[material] : skin;
			drawGhostPass(body, material, offset, target.buffer(VoxelTypes.entityTranslucent(texture)), 0x80A0D0FF);
			// A second glow pass on top of the translucent one.
			drawGhostPass(body, material, offset, target.buffer(VoxelTypes.glow(texture)), 0xFF3060A0);
		}
	}

	private void drawGhostPass(BodyFrame body, int material, Vec3 offset, VertexConsumer out, int color) {
		float ox = (float) offset.x, oy = (float) offset.y, oz = (float) offset.z;
		for (int k = 0; k < body.count; k++) {
			if (body.material[k] != material) continue;
			mesh.layoutPixel(k, body, 0.425F, ox, oy, oz);
			mesh.emitCube(out, body.texU[k], body.texV[k], color, OverlayTexture.NO_OVERLAY, FULL_BRIGHT);
		}
	}

	/** Draws a carried block swarm, one voxel per block pixel. */
	public void drawCarried(BlockSwarm blockSwarm, int worldLight, Vec3 camera, DrawTarget target, boolean shaderWater) {
		BlockSkin skin = blockSwarm.skin;
		if (skin.count == 0) return;
		BlockSkin dest = blockSwarm.destSkin;

		mesh.inWorld();
		mesh.towardCamera(TOWARD_CAMERA);

		// Water routes through the shader-water layer when that is enabled.
		VertexConsumer packWater = shaderWater && blockSwarm.isWater() ? ShaderWater.begin(target) : null;
		VertexConsumer out = packWater != null ? packWater : target.buffer(skin.renderType);
		float ox = (float) (blockSwarm.refX - camera.x);
		float oy = (float) (blockSwarm.refY - camera.y);
		float oz = (float) (blockSwarm.refZ - camera.z);

		boolean settling = blockSwarm.settling();
		for (int k = 0; k < blockSwarm.size; k++) {
			// Pin is the blend weight. Both lerps return the endpoints for values at or beyond 0
			// and 1.
			float pin = blockSwarm.pin[k];
			int color = skin.color[k];
			int light;
			if (settling) {
				// The destination block's colour and light blend in; with no destination the colour stays its own.
				if (dest != null) color = lerpColor(pin, skin.color[k], dest.color[k]);
				// With no destination the light blends worldLight into itself and stays unchanged.
				light = lerpLight(pin, worldLight, dest != null ? dest.light[k] : worldLight);
			} else {
				// Blends toward the block's own lighting as the pixel is pinned.
				light = lerpLight(pin, worldLight, skin.light[k]);
			}
			// Pixels at scale zero or less are not drawn.
			if (blockSwarm.scale[k] <= 0) continue;
			mesh.layoutCarriedVoxel(k, blockSwarm, ox, oy, oz);
			mesh.emitCarriedVoxel(out, skin, k, color, light);
		}
		// Ends the shader-water layer only when it was begun above.
		if (packWater != null) ShaderWater.end(packWater);
		// Resets the nudge so later draws on this mesher are not pulled toward the camera.
		mesh.towardCamera(1);
	}

	/** Draws the block-placement preview, tinted by whether placement is allowed. */
	public void drawBlockPreview(BlockSkin block, boolean allowed, Vec3 offset, DrawTarget target) {
		if (block.count == 0) return;
		mesh.inWorld();
		mesh.towardCamera(TOWARD_CAMERA);
		drawPreviewPass(block, offset, target.buffer(VoxelTypes.fluid()), allowed ? 0x80A0D0FF : 0x80FF7070);
		drawPreviewPass(block, offset, target.buffer(VoxelTypes.glow(TextureAtlas.LOCATION_BLOCKS)), allowed ? 0xFF3060A0 : 0xFF702020);
		mesh.towardCamera(1);
	}

	private void drawPreviewPass(BlockSkin block, Vec3 offset, VertexConsumer out, int color) {
		float ox = (float) offset.x, oy = (float) offset.y, oz = (float) offset.z;
		for (int i = 0; i < block.count; i++) {
			mesh.layoutPreviewTile(block, i, 0.7F, ox, oy, oz);
			mesh.emitCube(out, block.u[i], block.v[i], color, OverlayTexture.NO_OVERLAY, FULL_BRIGHT);
		}
	}

	private static int lerpColor(float t, int a, int b) {
		if (t <= 0) return a;
		if (t >= 1) return b;
		int out = 0;
		for (int shift = 0; shift < 32; shift += 8) {
			int ca = (a >>> shift) & 0xFF;
			int cb = (b >>> shift) & 0xFF;
			// All four bytes, alpha included, are blended. Because t lies strictly between 0 and 1
			// here, each channel stays within 0 to 255 and never carries into the next byte. For
			// example, 0xFF000000 toward 0xFF0000FF at 0.5 gives 0xFF000080.
			out |= Math.round(ca + (cb - ca) * t) << shift;
		}
		return out;
	}

	private static int lerpLight(float t, int a, int b) {
		if (t <= 0) return a;
		if (t >= 1) return b;
		int blockA = a & 0xFFFF, blockB = b & 0xFFFF;
		int skyA = (a >>> 16) & 0xFFFF, skyB = (b >>> 16) & 0xFFFF;
		// Block light sits in the low 16 bits and sky light in the high 16, and each is blended
		// separately. For example, with sky 240/block 0 blended toward sky 0/block 240 at t =
		// 0.25, the result is block 60 and sky 180.
		return Math.round(blockA + (blockB - blockA) * t) | Math.round(skyA + (skyB - skyA) * t) << 16;
	}

	/**
	 * Draws the swarm from first person while one of its effects is active, fading each voxel by
	 * {@link Swarm#firstPersonVisibility} from the eye.
	 */
	public void drawFirstPersonSplash(AbstractClientPlayer player, PlayerForm form, Vec3 camera, float partialTick, DrawTarget target) {
		Swarm swarm = form.drawSwarm();
		// With none of these effects active, nothing of the swarm is drawn in first person.
		if (swarm == null || (!swarm.impactActive() && !swarm.flying()
				&& !swarm.waterActive() && !swarm.spreading() && !swarm.climbActive() && !swarm.wingsActive()
				&& !swarm.smotherActive())) return;

		int light = Minecraft.getInstance().getEntityRenderDispatcher().getPackedLightCoords(player, partialTick);
		mesh.inWorld();
		splashOnly = true;
		// Eye position relative to the form's anchor.
		eyeX = (float) (camera.x - form.anchorX());
		eyeY = (float) (camera.y - form.anchorY());
		eyeZ = (float) (camera.z - form.anchorZ());
		// The disguise applies in first person only while spreading.
		DisguiseShape spread = swarm.spreading() ? form.disguiseShape() : null;
		drawSwarm(swarm, form.drawFrame(), form.skin(), spread, true, light, overlayOf(player),
				(float) (form.anchorX() - camera.x),
				(float) (form.anchorY() - camera.y),
				(float) (form.anchorZ() - camera.z), target);
		// The flag is cleared so that later third-person and hand draws are not faded.
		splashOnly = false;
	}

	/** Draws the swarm onto the hand through the given pose. */
	public void drawArm(Swarm swarm, BodyFrame body, Identifier skin, @Nullable DisguiseShape disguise, int light, PoseStack.Pose handPose, DrawTarget target) {
		mesh.inHand(handPose);
		// The hand pose already places the voxels, so the origin is zero. Texel axes are off, so
		// no tile patches or split voxels are drawn.
		drawSwarm(swarm, body, skin, disguise, false, light, OverlayTexture.NO_OVERLAY, 0, 0, 0, target);
		// Restores world mode so the next draw does not inherit the hand pose.
		mesh.inWorld();
	}

	/** Draws at most {@code min(swarm.size, body.count)} voxels. */
	private void drawSwarm(Swarm swarm, BodyFrame body, Identifier skin, @Nullable DisguiseShape disguise,
						   boolean texelAxes, int light, int overlay, float ox, float oy, float oz, DrawTarget target) {
		// Index k must be valid in both the swarm's and the body's arrays, so only the shorter of
		// the two is walked.
		int count = Math.min(swarm.size, body.count);
		Shapeshift shift = swarm.shift;

		// One buffer per material.
		int materials = materialCount(body);
		for (int material = 0; material < materials; material++) {
			RenderType type = typeOf(body, material, skin);
			// A material with an unsorted twin draws in two passes: opaque voxels through the twin,
			// see-through ones through the sorted type.
			RenderType opaque = VoxelTypes.unsortedTwin(type);
			// With no unsorted twin only pass 1 runs, through the sorted type. Otherwise pass 0
			// draws voxels that are not see-through and pass 1 draws the see-through ones.
			for (int pass = opaque != null ? 0 : 1; pass < 2; pass++) {
				VertexConsumer out = null;
				for (int k = 0; k < count; k++) {
					// Disguised, shifting and wing voxels are drawn by their own passes below.
					if (disguise != null && swarm.blockShare[k] > 0) continue;
					// Voxels with blend below 0.5 still show their source pixel and are drawn by
					// drawOldLook instead, so each shifting voxel is drawn by exactly one of the
					// two. In the first-person splash drawOldLook does not run, so these voxels
					// are not drawn there at all.
					if (shift != null && shift.blend[k] < 0.5F) continue;
					if (swarm.wingLook(k) || body.material[k] != material || (opaque != null && body.seeThrough[k] != (pass == 1))) continue;

					float view = splashOnly ? swarm.firstPersonVisibility(k, eyeX, eyeY, eyeZ) : 1;
					if (view <= 0) continue;
					// The buffer is requested only once a voxel actually draws, so an empty
					// material or pass never opens one.
					if (out == null) out = target.buffer(pass == 0 ? opaque : type);
					mesh.layoutVoxel(k, swarm, body, view, ox, oy, oz);
					mesh.emitCube(out, body.texU[k], body.texV[k], body.color[k], overlay, light);
				}
			}
		}
		if (body.anyGlint) drawGlint(swarm, body, disguise, count, overlay, light, ox, oy, oz, target);
		if (swarm.wingsActive()) drawWings(swarm, body, count, overlay, light, ox, oy, oz, target);
		// The previous look of a shapeshift; skipped in the first-person splash.
		if (shift != null && !splashOnly) drawOldLook(swarm, body, shift, count, light, overlay, ox, oy, oz, target);

		// Disguised pixels draw as block tiles, in the block skin's render type.
		if (disguise != null) drawBlockPixels(swarm, body, disguise, texelAxes, count, overlay, ox, oy, oz, target);
	}

	/** One voxel per disguised pixel, plus one per extra tile of its patch when the pixel is split. */
	private void drawBlockPixels(Swarm swarm, BodyFrame body, DisguiseShape disguise, boolean texelAxes, int count, int overlay, float ox, float oy, float oz, DrawTarget target) {
		BlockSkin block = disguise.skin;
		TilePatches patches = texelAxes ? disguise.patches() : null;
		VertexConsumer blocks = null;
		for (int k = 0; k < count; k++) {
			int texel = disguise.texelOf[k];
			// A negative texel marks a pixel with no tile, and it is drawn by neither pass.
			if (swarm.blockShare[k] <= 0 || texel < 0) continue;
			float view = splashOnly ? swarm.firstPersonVisibility(k, eyeX, eyeY, eyeZ) : 1;
			if (view <= 0) continue;
			if (blocks == null) blocks = target.buffer(block.renderType);
			mesh.layoutBlockVoxel(k, swarm, body, block, texel, texelAxes, view, ox, oy, oz);
			mesh.emitBlockVoxel(blocks, block, texel, overlay);

			// A split is only possible on texel axes, since patches is null otherwise. The loop
			// below skips the pixel's own texel because it was just drawn.
			float split = patches != null ? patches.split(k) : 0;
			if (split <= 0) continue;
			// Every other tile of the pixel's patch gets its own split voxel.
			for (int i = patches.from(k); i < patches.to(k); i++) {
				int tile = patches.tile(i);
				if (tile == texel) continue;
				mesh.layoutSplitVoxel(k, swarm, block, texel, tile, split, view, ox, oy, oz);
				mesh.emitSplitVoxel(blocks, block, tile, overlay);
			}
		}
	}

	/** Enchantment glint over glinting voxels, using {@link VoxelTypes#armorGlint}. */
	private void drawGlint(Swarm swarm, BodyFrame body, @Nullable DisguiseShape disguise, int count, int overlay, int light, float ox, float oy, float oz, DrawTarget target) {
		Shapeshift shift = swarm.shift;
		VertexConsumer out = null;
		for (int k = 0; k < count; k++) {
			// Skipped where the material's render type already carries the glint.
			if (!body.glint[k]
					|| (body.types != null && body.material[k] < body.types.length && VoxelTypes.carriesGlint(body.types[body.material[k]]))
					|| (disguise != null && swarm.blockShare[k] > 0)
					|| (shift != null && shift.blend[k] < 0.5F)
					|| swarm.wingLook(k)) continue;
			float view = splashOnly ? swarm.firstPersonVisibility(k, eyeX, eyeY, eyeZ) : 1;
			if (view <= 0) continue;
			if (out == null) out = target.buffer(VoxelTypes.armorGlint());
			mesh.layoutVoxel(k, swarm, body, view, ox, oy, oz);
			mesh.emitCube(out, body.texU[k], body.texV[k], 0xFFFFFFFF, overlay, light);
		}
	}

	/** The wing voxels, then a glow halo around those that glow. */
	private void drawWings(Swarm swarm, BodyFrame body, int count, int overlay, int light, float ox, float oy, float oz, DrawTarget target) {
		VertexConsumer out = null;
		boolean anyGlow = false;
		for (int k = 0; k < count; k++) {
			if (!swarm.wingLook(k)) continue;
			float view = splashOnly ? swarm.firstPersonVisibility(k, eyeX, eyeY, eyeZ) : 1;
			if (view <= 0) continue;
			if (out == null) out = target.buffer(VoxelTypes.entityCutoutNoCull(WHITE));
			int main = swarm.wingPatchMain(k);
			float glow = swarm.wingGlow(k, main);
			anyGlow |= glow > 0.02F;
			mesh.layoutVoxel(k, swarm, body, view, ox, oy, oz);
			// The texture is plain white sampled at its centre, so the vertex colour alone sets
			// the wing's colour.
			mesh.emitCube(out, 0.5F, 0.5F, 0xFF000000 | swarm.wingColor(main), overlay, featherLight(light, glow));

			if (swarm.wingSplit(k) <= 0) continue;
			for (int place = swarm.wingPatchFrom(k); place < swarm.wingPatchTo(k); place++) {
				if (place == main) continue;
				float placeGlow = swarm.wingGlow(k, place);
				anyGlow |= placeGlow > 0.02F;
				// offset is a reused scratch array. wingPatchOffset refills it before every
				// layoutWingSplit, so its value is only good for the next layout.
				swarm.wingPatchOffset(k, place, offset);
				mesh.layoutWingSplit(k, swarm, place, offset);
				mesh.emitCube(out, 0.5F, 0.5F, 0xFF000000 | swarm.wingColor(place), overlay, featherLight(light, placeGlow));
			}
		}

		// The halo pass is skipped entirely when no voxel or split place passed the 0.02 glow
		// threshold in the first pass.
		if (!anyGlow) return;
		VertexConsumer halo = null;
		for (int k = 0; k < count; k++) {
			if (!swarm.wingLook(k)) continue;
			float view = splashOnly ? swarm.firstPersonVisibility(k, eyeX, eyeY, eyeZ) : 1;
			if (view <= 0) continue;
			int tint = swarm.wingHot(k) ? 0xFFFFFF : 0xFFF0C8;
			int main = swarm.wingPatchMain(k);
			mesh.layoutVoxel(k, swarm, body, view, ox, oy, oz);
			// Glow is capped at 1 so that scaled keeps every channel within 0 to 255.
			float glow = Math.min(1, swarm.wingGlow(k, main));
			if (glow > 0.02F) {
				if (halo == null) halo = target.buffer(VoxelTypes.glow(WHITE));
				// Grow is applied after the layout, so the halo cube is the laid-out voxel
				// enlarged by WING_HALO.
				mesh.grow(WING_HALO);
				mesh.emitCube(halo, 0.5F, 0.5F, scaled(tint, glow), OverlayTexture.NO_OVERLAY, FULL_BRIGHT);
			}

			if (swarm.wingSplit(k) <= 0) continue;
			for (int place = swarm.wingPatchFrom(k); place < swarm.wingPatchTo(k); place++) {
				if (place == main) continue;
				float placeGlow = Math.min(1, swarm.wingGlow(k, place));
				if (placeGlow <= 0.02F) continue;
				if (halo == null) halo = target.buffer(VoxelTypes.glow(WHITE));
				swarm.wingPatchOffset(k, place, offset);
				mesh.layoutWingSplit(k, swarm, place, offset);
				mesh.grow(WING_HALO);
				mesh.emitCube(halo, 0.5F, 0.5F, scaled(tint, placeGlow), OverlayTexture.NO_OVERLAY, FULL_BRIGHT);
			}
		}
	}

	/** Lifts the block light by the glow, clamped to at least 0.35 and at most 1. */
	private static int featherLight(int light, float glow) {
		// Even with no glow, a wing voxel is lifted 35% of the way toward full block light.
		return lifted(light, Math.max(0.35F, Math.min(1, glow)));
	}

	/** Moves the block light toward full by {@code lift}, never lowering it, and keeps the sky light. */
	private static int lifted(int light, float lift) {
		int block = light & 0xFFFF;
		int sky = light >>> 16 & 0xFFFF;
		// Block light moves toward 240 and never drops. For example, block 80 with lift 0.35 gives
		// round(80 + 160 × 0.35) = 136, and the sky half passes through unchanged.
		return sky << 16 | Math.max(block, Math.round(Mth.lerp(lift, block, 240)));
	}

	/** Dims an RGB colour by {@code brightness}, returning it fully opaque. */
	private static int scaled(int rgb, float brightness) {
		int r = Math.round(((rgb >> 16) & 0xFF) * brightness);
		int g = Math.round(((rgb >> 8) & 0xFF) * brightness);
		int b = Math.round((rgb & 0xFF) * brightness);
		// Input alpha is dropped and the result is always opaque. For example, 0xFFF0C8 at 0.5
		// gives 0xFF807864.
		return 0xFF000000 | r << 16 | g << 8 | b;
	}

	/**
	 * The previous look of a shapeshift: voxels still showing their source pixel, then the leftovers that have no
	 * slot in the new body.
	 */
	private void drawOldLook(Swarm swarm, BodyFrame body, Shapeshift shift, int count, int light, int overlay, float ox, float oy, float oz, DrawTarget target) {
		BodyFrame from = shift.from;
		int materials = materialCount(from);
		for (int material = 0; material < materials; material++) {
			RenderType type = typeOf(from, material, shift.fromSkin);
			// Same two-pass split as in drawSwarm.
			RenderType opaque = VoxelTypes.unsortedTwin(type);
			for (int pass = opaque != null ? 0 : 1; pass < 2; pass++) {
				RenderType passType = pass == 0 ? opaque : type;
				VertexConsumer out = null;
				for (int k = 0; k < count; k++) {
					if (shift.blend[k] >= 0.5F) continue;
					int s = shift.source[k];
					if (from.material[s] != material || (opaque != null && from.seeThrough[s] != (pass == 1))) continue;
					// A leftover-free voxel that is not its source's primary copy is hidden once
					// fully pinned, so duplicates of one source pixel do not all stay visible.
					if (!shift.primary[k] && swarm.pin[k] >= 1) continue;
					if (out == null) out = target.buffer(passType);
					mesh.layoutVoxel(k, swarm, body, 1, ox, oy, oz);
					mesh.emitCube(out, from.texU[s], from.texV[s], from.color[s], overlay, light);
				}

				for (int i = 0; i < shift.leftCount; i++) {
					int s = shift.leftSource[i];
					if (shift.leftScale[i] <= 0) continue;
					if (from.material[s] != material || (opaque != null && from.seeThrough[s] != (pass == 1))) continue;
					if (out == null) out = target.buffer(passType);
					mesh.layoutLeftover(i, shift, ox, oy, oz);
					mesh.emitCube(out, from.texU[s], from.texV[s], from.color[s], overlay, light);
				}
			}
		}
	}

	private static int materialCount(BodyFrame frame) {
		// There is always at least one material, even when types is null or empty.
		return frame.types == null || frame.types.length <= 0 ? 1 : frame.types.length;
	}

	private static RenderType typeOf(BodyFrame frame, int material, Identifier skin) {
		// A material past the end of types draws as translucent with the given skin.
		return frame.types == null || material >= frame.types.length ? VoxelTypes.entityTranslucent(skin) : frame.types[material];
	}
}
