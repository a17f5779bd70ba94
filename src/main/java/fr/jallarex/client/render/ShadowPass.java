package fr.jallarex.client.render;

import com.mojang.logging.LogUtils;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.slf4j.Logger;

/**
 * Asks Iris, through reflection, whether its shadow pass is being drawn and whether a shader pack is in use.
 * Without Iris both answers are false.
 */
public final class ShadowPass {

	private static final Logger LOG = LogUtils.getLogger();

	private static final String API = "net.irisshaders.iris.api.v0.IrisApi";

	private static boolean resolved;
	private static Object irisApi;
	private static MethodHandle renderingShadowPass;
	private static MethodHandle packInUse;

	private static int standIns;

	private ShadowPass() {
	}

	public static boolean active() {
		resolve();
		if (renderingShadowPass == null) {
			return false;
		}
		try {
			return (boolean) renderingShadowPass.invoke(irisApi);
		} catch (Throwable e) {
			LOG.warn("Iris could not say whether it draws its shadows; a shader pack's shadows will show the player's own model", e);
			// After one failure, both this method and packInUse() answer false for good.
			renderingShadowPass = null;
			return false;
		}
	}

	/** Whether Iris reports a shader pack in use; false when Iris could not be resolved. */
	public static boolean packInUse() {
		resolve();
		try {
			// This also depends on renderingShadowPass, so a failure seen by active() ends pack
			// detection too.
			return renderingShadowPass != null && packInUse != null && (boolean) packInUse.invoke(irisApi);
		} catch (Throwable e) {
			return false;
		}
	}

	/** Counts one more stand-in. */
	public static void countStandIn() {
		standIns++;
	}

	public static int standIns() {
		return standIns;
	}

	private static void resolve() {
		if (resolved) {
			return;
		}
		// Set before trying, so a missing or odd Iris is looked up once and not on every call.
		resolved = true;
		try {
			Class<?> api = Class.forName(API);
			MethodHandles.Lookup lookup = MethodHandles.publicLookup();
			irisApi = lookup.findStatic(api, "getInstance", MethodType.methodType(api)).invoke();
			renderingShadowPass = lookup.findVirtual(api, "isRenderingShadowPass", MethodType.methodType(boolean.class));
			packInUse = lookup.findVirtual(api, "isShaderPackInUse", MethodType.methodType(boolean.class));
		} catch (ClassNotFoundException ignored) {
			// Iris is not installed
		} catch (Throwable e) {
			LOG.warn("Iris is not as expected: a shader pack's shadows will show the player's own model", e);
			// packInUse may still hold a handle, but the check on renderingShadowPass keeps it
			// unused.
			renderingShadowPass = null;
		}
	}
}
