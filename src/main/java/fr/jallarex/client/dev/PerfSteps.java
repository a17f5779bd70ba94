/*
 * Builds the steps of a frame-time benchmark. The setup sizes the window and lifts vsync and the
 * frame cap. Each round runs the same camera scenes in both forms, each measured between
 * FramePerf.start and stopStats and then reported. At the end the human form and the settings are
 * restored and the game stops. The static swarm flag records which form the toggle key should have
 * produced, so power steps press it only on a change, and report fails when the actual form does
 * not match the scene name.
 */
package fr.jallarex.client.dev;

import fr.jallarex.client.KeyBindings;
import fr.jallarex.client.form.Forms;
import fr.jallarex.client.form.PlayerForm;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;

/** The performance pass: each round measures every scene in both forms,
    alternating which form goes first, logs the statistics and writes each
    frame's time to a CSV file. */
final class PerfSteps {

    /**
     * A valid system property wins over JALLAREX_PERF_ROUNDS, and 4 is the default. The
     * environment value is parsed even when the property is set, so a non-numeric one fails class
     * initialisation.
     */
    private static final int WINDOW = 160, SETTLE = 20, MORPH = 70,
                             ROUNDS = Integer.getInteger("jallarex.perf.rounds",
                                 Integer.parseInt(System.getenv().getOrDefault(
                                     "JALLAREX_PERF_ROUNDS", "4")));
    /** Tags the output of this run. */
    private static final String LABEL = System.getenv().getOrDefault(
        "JALLAREX_PERF_LABEL", "run");
    /** The window size for the run, as WIDTHxHEIGHT. */
    private static final String[] SIZE =
        System.getenv().getOrDefault("JALLAREX_PERF_SIZE", "1920x1080").split("x");
    /**
     * SIZE comes from splitting on "x", e.g. "1920x1080" gives 1920 and 1080; a value with no "x"
     * leaves one element, and SIZE[1] then fails class initialisation.
     */
    private static final int WIDTH = Integer.parseInt(SIZE[0]);
    private static final int HEIGHT = Integer.parseInt(SIZE[1]);

    private PerfSteps() {}

    static List<DevAutoTest.Step> steps(Minecraft mc) {
        List<DevAutoTest.Step> steps = new ArrayList<>();
        steps.add(new DevAutoTest.Step("perf setup", 40, () -> {
            DevGame.resizeWindow(mc, WIDTH, HEIGHT);
            mc.options.enableVsync().set(false);
            // Vsync off and a 260 cap keep frame times from being tied to the display's refresh;
            // "perf end" restores vsync and a cap of 120.
            mc.options.framerateLimit().set(260);
            mc.player.setYRot(-90f); mc.player.setXRot(10f);
            DevAutoTest.log("perf: label " + LABEL + ", " + ROUNDS
                + " rounds of " + WINDOW + " ticks per scene, window "
                + mc.getWindow().getWidth() + "x" + mc.getWindow().getHeight()
                + ", render distance " + mc.options.renderDistance().get());
        }));

        // Odd rounds measure human first and even rounds swarm first; with 4 rounds the order is
        // human/swarm, swarm/human, human/swarm, swarm/human.
        for (int round = 1; round <= ROUNDS; round++) {
            // The two forms alternate which one goes first.
            boolean swarmFirst = round % 2 == 0;
            for (boolean power : swarmFirst ? new boolean[] {true, false}
                                            : new boolean[] {false, true}) {
                steps.add(power(mc, power));
                String form = power ? "swarm" : "human";
                scenes(mc, steps, form, round, power);
            }
        }
        // Returns to the human form whichever form the last round ended in, before the settings
        // are restored.
        steps.add(power(mc, false));
        steps.add(new DevAutoTest.Step("perf end", 0, () -> {
            mc.options.enableVsync().set(true);
            mc.options.framerateLimit().set(120);
            DevAutoTest.log("RESULT: PERF DONE");
            mc.stop();
        }));
        return steps;
    }

    /** The scenes measured in one form. */
    private static void scenes(Minecraft mc, List<DevAutoTest.Step> steps,
                               String form, int round, boolean power) {
        // Scene order per form: third-person idle, third-person walk, first-person idle, and for
        // the swarm only a third-person idle measured with repeat 2.
        camera(mc, steps, CameraType.THIRD_PERSON_BACK);
        measure(steps, form + "-f5-idle", round, 1, null, null);
        // The walk scene holds forward for the first half, and its halfway action switches to
        // backward, so the player walks out and back; the after action releases backward.
        steps.add(new DevAutoTest.Step("walk forward", 0,
            () -> mc.options.keyUp.setDown(true)));
        measure(steps, form + "-f5-walk", round, 1,
            () -> { mc.options.keyUp.setDown(false);
                    mc.options.keyDown.setDown(true); },
            () -> mc.options.keyDown.setDown(false));
        camera(mc, steps, CameraType.FIRST_PERSON);
        measure(steps, form + "-1p-idle", round, 1, null, null);
        if (power) {
            camera(mc, steps, CameraType.THIRD_PERSON_BACK);
            measure(steps, form + "-f5-idle-x2", round, 2, null, null);
        }
    }

    private static void camera(Minecraft mc, List<DevAutoTest.Step> steps,
                               CameraType type) {
        // Each camera change waits SETTLE (20) before the next measurement starts.
        steps.add(new DevAutoTest.Step("camera " + type, SETTLE, () -> {
            mc.options.setCameraType(type);
            // The GUI is hidden in third person and shown in first person.
            DevGame.hideGui(mc, type != CameraType.FIRST_PERSON);
            mc.player.setYRot(-90f); mc.player.setXRot(10f);
        }));
    }

    private static void measure(List<DevAutoTest.Step> steps, String scene,
                                int round, int repeat,
                                Runnable halfway, Runnable after) {
        // Without a halfway action one step covers the whole WINDOW of 160; with one, two steps of
        // 80 run the action at the midpoint, so every scene lasts 160 in total.
        if (halfway == null) {
            steps.add(new DevAutoTest.Step(
                "measure " + scene, WINDOW, () -> FramePerf.start(repeat)));
        } else {
            steps.add(new DevAutoTest.Step(
                "measure " + scene, WINDOW / 2, () -> FramePerf.start(repeat)));
            steps.add(new DevAutoTest.Step(
                "halfway " + scene, WINDOW / 2, halfway));
        }
        // The end step reports through Minecraft.getInstance(), since measure receives no
        // Minecraft, and then runs the after action.
        steps.add(new DevAutoTest.Step("end " + scene, 0, () -> {
            report(Minecraft.getInstance(), scene, round,
                FramePerf.stopStats());
            if (after != null) after.run();
        }));
    }

    /**
     * Starts false, so the power steps assume the run begins in the human form.
     */
    private static boolean swarm;

    private static DevAutoTest.Step power(Minecraft mc, boolean on) {
        return new DevAutoTest.Step(on ? "power on" : "power off", MORPH, () -> {
            // The toggle key is pressed only when the wanted form differs from the recorded one;
            // MORPH (70) leaves time for the change before the next step.
            if (swarm != on) DevAutoTest.press(KeyBindings.TOGGLE_FORM);
            swarm = on;
        });
    }

    private static void report(Minecraft mc, String scene, int round,
                               FramePerf.Stats s) {
        PlayerForm form = Forms.get(mc.player.getId());
        // hidesModel() decides whether the swarm form is active for the check below.
        boolean isSwarm = form != null && form.hidesModel();
        if (scene.startsWith("swarm") != isSwarm)
            DevAutoTest.fail("perf: " + scene + " measured in the wrong form");
        // Locale.ROOT keeps "." as the decimal separator whatever the system locale, so the
        // key=value line has a fixed format.
        DevAutoTest.log(String.format(Locale.ROOT,
            "PERF label=%s scene=%s round=%d frames=%d avg_ms=%.3f fps=%.1f "
            + "p50_ms=%.3f p95_ms=%.3f p99_ms=%.3f low1_fps=%.1f "
            + "sim_ms=%.4f draw_cpu_ms=%.4f pass_cpu_ms=%.4f draw_gpu_ms=%.4f "
            + "voxels=%d alloc_kb_frame=%.2f gc_count=%d gc_ms=%d",
            LABEL, scene, round, s.frames(), s.frameMs(), s.fps(), s.p50Ms(),
            s.p95Ms(), s.p99Ms(), s.low1Fps(), s.simMs(), s.drawCpuMs(),
            s.passCpuMs(), s.drawGpuMs(), s.voxels(), s.allocKbPerFrame(),
            s.gcCount(), s.gcMillis()));
        // Each frame's time goes to a CSV file per scene and round.
        Path dir = mc.gameDirectory.toPath()
            .resolve("perf").resolve(LABEL);
        // A one-column CSV with a frame_ms header; each nanosecond value becomes milliseconds,
        // e.g. 16666667 ns gives 16.6667.
        var csv = new StringBuilder("frame_ms\n");
        for (long t : s.frameNanos()) csv.append(String.format(Locale.ROOT,
            "%.4f%n", t / 1e6));
        try {
            Files.createDirectories(dir);
            // Written under the game directory as perf/LABEL/scene-rN.csv, e.g.
            // swarm-f5-walk-r2.csv; Files.writeString by default replaces an existing file of that
            // name.
            Files.writeString(dir.resolve(scene + "-r" + round + ".csv"), csv);
        } catch (IOException e) {
            // Rethrown unchecked because the step action is a Runnable and cannot throw
            // IOException.
            throw new UncheckedIOException(e);
        }
    }
}
