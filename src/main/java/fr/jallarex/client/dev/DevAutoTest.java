package fr.jallarex.client.dev;

import com.mojang.logging.LogUtils;

import fr.jallarex.client.KeyBindings;
import fr.jallarex.client.dev.mc26.TestWorld;
import fr.jallarex.client.form.Forms;
import fr.jallarex.client.form.PlayerForm;
import fr.jallarex.client.gui.AbilityTreeScreen;
import fr.jallarex.client.gui.FormsScreen;
import fr.jallarex.client.gui.SkillTreeScreen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.sounds.SoundSource;

import org.slf4j.Logger;

/**
 * Dev auto-test: plays through the features on a freshly created test world, using the
 * real keybinds and commands, and takes screenshots at each step. Off by default —
 * activated with {@code -Djallarex.autotest=true}.
 */
public final class DevAutoTest {
	/** On with {@code -Djallarex.autotest=true}. */
	public static final boolean ENABLED = Boolean.getBoolean("jallarex.autotest");

	private static final Logger LOG = LogUtils.getLogger();

	/**
	 * Master volume is set to 0 on the first tick only.
	 */
	private static boolean muted;

	/**
	 * Set before the world is created, so creation happens once even if the title screen is still
	 * showing on later ticks.
	 */
	private static boolean worldCreated;

	/** A beat of the playthrough: what to do, then some ticks of waiting. */
	record Step(String name, int waitAfter, Runnable action) {

	}

	/**
	 * Starts at -1, so the first increment selects step 0.
	 */
	private static int stepIndex = -1;
	private static int wait;
	private static int maxParticles;
	private static int failures;

	private DevAutoTest() {
	}

	/**
	 * Runs one tick of the playthrough: creates the world from the title screen, then
	 * feeds the watchers and runs the next step once the previous one's wait is over.
	 */
	public static void tick() {
		if (!ENABLED) {
			return;
		}
		Minecraft mc = Minecraft.getInstance();
		if (!muted) {
			mc.options.getSoundSourceOptionInstance(SoundSource.MASTER).set(0d);
			muted = true;
		}

		if (!worldCreated) {
			// Waits until the title screen shows before creating the world.
			if (DevGame.screen(mc) instanceof TitleScreen) {
				createWorld(mc);
			}
			return;
		}

		if (mc.player == null || mc.level == null) {
			return;
		}

		// Only carry on under the mod's own screens and the inventory.
		Screen screen = DevGame.screen(mc);
		// Any other screen (pause, chat, loading) holds everything, the watchers as well as the
		// step countdown.
		if (screen != null && !(screen instanceof AbilityTreeScreen) && !(screen instanceof SkillTreeScreen) &&
				!(screen instanceof FormsScreen) && !(screen instanceof net.minecraft.client.gui.screens.inventory.InventoryScreen)) {
			return;
		}

		// The watchers run every tick, including ticks spent waiting, and before the countdown.
		trackParticles(mc);
		LandingWatch.trackLanding(mc);
		LandingWatch.trackGround(mc);
		BoatWatch.trackBoat(mc);
		BoatWatch.trackEyes(mc);
		BoatWatch.trackMount(mc);
		SqueezeSteps.trackCamera(mc);
		MoveSteps.trackTransfer(mc);
		ClimbWatch.track(mc);
		HitSteps.track(mc);
		WingSteps.track(mc);
		CarrySteps.track(mc);
		SmotherSteps.track(mc);

		// A wait of N means the next step runs N+1 ticks later. For example, 2 gives 3 ticks, and
		// 0 gives the very next tick.
		if (wait > 0) {
			wait--;
			return;
		}

		// Built once, on the first tick with a player and a level.
		Step[] steps = steps(mc);
		stepIndex++;
		// Past the end nothing runs. The "end" step normally stops the client first.
		if (stepIndex >= steps.length) {
			return;
		}
		Step step = steps[stepIndex];
		log("step \"" + step.name() + "\" (" + describe(mc) + ", fps " + mc.getFps() + ")");
		step.action().run();
		wait = step.waitAfter();
	}

	/** When set, start the playthrough at that step (the ones before are replaced by a setup). */
	private static final String FROM = System.getenv().getOrDefault("JALLAREX_AUTOTEST_FROM", "");
	private static Step[] stepList;

	/** Performance mode: the first step, then the performance steps instead of the playthrough. */
	private static final boolean PERF = "1".equals(System.getenv("JALLAREX_AUTOTEST_PERF"));

	/** A partial run cannot be judged on the whole capability checks, only on what it reached. */
	private static boolean partial;

	private static Step[] steps(Minecraft mc) {
		if (stepList == null) {
			if (PERF) {
				List<Step> list = new java.util.ArrayList<>();
				// Builds every step only to take the first one.
				list.add(allSteps(mc)[0]); // the first step
				list.addAll(PerfSteps.steps(mc));
				stepList = list.toArray(new Step[0]);
			} else {
				stepList = FROM.isEmpty() ? allSteps(mc) : fromStep(mc, allSteps(mc));
			}
		}
		return stepList;
	}

	/**
	 * The first step, a form activation (~2 s), and the named step onward.
	 */
	private static Step[] fromStep(Minecraft mc, Step[] all) {
		List<Step> list = new java.util.ArrayList<>();
		list.add(all[0]);
		// One press of the form key, followed by 40 ticks (about 2 s) for the form to come up.
		list.add(new Step("activation", 40, () -> DevAutoTest.press(KeyBindings.TOGGLE_FORM)));
		boolean found = false;
		for (Step step : all) {
			// Once set, found stays true, so every step from the first match onward is kept.
			found |= step.name().equals(FROM);
			if (found) {
				list.add(step);
			}
		}
		if (!found) {
			fail("no step named " + FROM);
		}
		// Lets the end check pass without arm voxels.
		partial = true;
		return list.toArray(new Step[0]);
	}

	private static Step[] allSteps(Minecraft mc) {
		List<Step> all = new java.util.ArrayList<>();
		all.addAll(MoveSteps.steps(mc));
		all.addAll(ShapeSteps.trunk(mc));
		all.addAll(ShapeSteps.mobs(mc));
		all.addAll(MobPowerSteps.steps(mc));
		all.addAll(MobActionSteps.steps(mc));
		all.addAll(SmotherSteps.steps(mc));
		all.addAll(FallSteps.steps(mc));
		all.addAll(ShapeSteps.trapdoor(mc));
		all.addAll(ArmorSteps.steps(mc));
		all.addAll(FluidSteps.steps(mc));
		all.addAll(WaterSteps.steps(mc));
		all.addAll(SqueezeSteps.steps(mc));
		all.addAll(ClimbSteps.steps(mc));
		all.addAll(HitSteps.steps(mc));
		all.addAll(WingSteps.steps(mc));
		all.addAll(AbilitySteps.steps(mc));
		all.addAll(SkillSteps.steps(mc));
		all.addAll(CarrySteps.steps(mc));
		all.add(new Step("end", 0, () -> {
			log("max particles: " + maxParticles + ", arm voxels: " + MoveSteps.armVoxels);
			// Needs particles seen, arm voxels (unless partial), and no failures anywhere in the
			// run.
			boolean ok = maxParticles > 0 && (MoveSteps.armVoxels > 0 || partial) && failures == 0;
			log(ok ? "RESULT: OK" : "RESULT: FAILED (body or arm swarm missing)");
			mc.stop();
		}));
		return all.toArray(new Step[0]);
	}

	private static void createWorld(Minecraft mc) {
		worldCreated = true;
		// Keep ticking while the window is unfocused.
		mc.options.pauseOnLostFocus = false;
		// The timestamp gives each run a fresh world name.
		String name = "jallarex-autotest-" + System.currentTimeMillis();
		log("creating world " + name);
		TestWorld.create(mc, name);
	}

	/** Clicks a binding through the key it is bound to. */
	static void press(KeyMapping key) {
		KeyMapping.click(KeyBindings.boundKey(key));
	}

	/** Saves a screenshot named after the given name. */
	static void shot(Minecraft mc, String name) {
		DevGame.shot(mc, "jallarex-" + name + ".png");
	}

	private static void trackParticles(Minecraft mc) {
		PlayerForm form = Forms.get(mc.player.getId());
		if (form != null && form.swarm() != null) {
			maxParticles = Math.max(maxParticles, form.swarm().size);
		}
	}

	static void fail(String message) {
		// Only counted and logged. The playthrough carries on, and the end step reports the total.
		failures++;
		LOG.error("[AUTOTEST] FAILED {}", message);
	}

	private static String describe(Minecraft mc) {
		PlayerForm form = Forms.get(mc.player.getId());
		if (form == null) {
			return "no form";
		}
		return form.phase() + ", voxels " + (form.swarm() != null ? form.swarm().size : 0)
				+ ", position " + mc.player.blockPosition().toShortString();
	}

	static void log(String message) {
		LOG.info("[AUTOTEST] {}", message);
	}

}
