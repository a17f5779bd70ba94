package fr.jallarex.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * No water shader: never in use, and hands out no buffer.
 */
public final class ShaderWater {

	private static final Logger LOG = LogUtils.getLogger();

	private ShaderWater() {
	}

	public static boolean inUse() {
		return false;
	}

	@Nullable
	public static VertexConsumer begin(DrawTarget target) {
		return null;
	}

	public static void end(VertexConsumer buffer) {
	}
}
