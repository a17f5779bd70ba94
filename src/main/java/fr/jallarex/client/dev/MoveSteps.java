/*
 * Builds the scripted steps of the transform-and-move run and a sampling hook, trackTransfer, that
 * feeds the camera checks during the transfer. The steps and the hook share static state.
 * "transfer go" resets the maxima and turns watching on, trackTransfer raises them while watching,
 * and "transfer arrived" turns watching off and checks them. tunnelStartX links the tunnel steps.
 * Each step relies on the camera, form and held keys left by the ones before it, so the list order
 * matters.
 */
package fr.jallarex.client.dev;

import fr.jallarex.client.ClientEvents;
import fr.jallarex.client.KeyBindings;
import fr.jallarex.client.form.FirstPersonArms;
import fr.jallarex.client.form.Forms;
import fr.jallarex.power.SwarmTransfer;

import java.util.List;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

/** The player's run: transform, jump, transfer, recompose, the first-person arm,
    the crouching cube and a tunnel. The transfer's distance, the flock's spread,
    the camera's glide and the tunnel fail the run when broken. */
final class MoveSteps {

    /**
     * X where the tunnel step began; progress is X minus this, which is meaningful because yaw -90
     * faces +X.
     */
    private static double tunnelStartX;
    /**
     * Feet position captured just before the first transfer press; the arrival check requires at
     * least 10 blocks from here.
     */
    private static Vec3 transferStart =
        Vec3.ZERO;
    /**
     * True only between "transfer go" and "transfer arrived"; outside that window trackTransfer
     * returns at once.
     */
    private static boolean watchTransfer;
    /**
     * Previous samples of trackTransfer; lastCamera is set to null in "transfer go" so the first
     * sample afterwards measures no step.
     */
    private static Vec3 lastCamera, lastFeet;
    /**
     * The two camera maxima are zeroed in "transfer go" and only grow through Math.max;
     * flockSpread is sampled once, at flock shot 3.
     */
    private static double cameraMaxStep, cameraStepAtMove, flockSpread;
    /**
     * Package-visible; written at the "arm swarm" step and not read in this file.
     */
    static int armVoxels;

    private MoveSteps() {}

    /** Records the largest camera step per tick while the transfer is watched,
        and the largest one in a tick where the player was moved. */
    static void trackTransfer(Minecraft mc) {
        // Skipping outside the transfer keeps the landing, tunnel and other movement out of the
        // maxima.
        if (!watchTransfer) return;
        var eyes = mc.player.getEyePosition();
        // The sampled camera point is the eye position passed through ClientEvents.onCameraEyes,
        // so the checks measure that hook's output rather than the raw eyes.
        var camera = ClientEvents.onCameraEyes(mc.player, eyes.x, eyes.y, eyes.z);
        var feet = mc.player.position();
        // lastFeet is always assigned together with lastCamera, so it is non-null whenever this
        // branch runs.
        if (lastCamera != null) {
            double step = camera.distanceTo(lastCamera);
            cameraMaxStep = Math.max(cameraMaxStep, step);
            // A feet jump over 5 blocks between samples marks the sample where the player was
            // moved; the camera step there is later required to stay at or below 0.3.
            if (feet.distanceTo(lastFeet) > 5.0)
                cameraStepAtMove = Math.max(cameraStepAtMove, step);
        }
        lastCamera = camera;
        lastFeet = feet;
    }

    /** Root-mean-square distance of the voxels from their middle, in blocks;
        Double.MAX_VALUE when there is no swarm. */
    private static double spread(Minecraft mc) {
        var form = Forms.get(mc.player.getId());
        var swarm = form != null ? form.swarm() : null;
        // Returning MAX_VALUE makes the later "> 1.2" check fail when the swarm is missing or
        // empty, instead of passing with zero.
        if (swarm == null || swarm.size == 0) return Double.MAX_VALUE;
        double mx = 0, my = 0, mz = 0;
        for (int k = 0; k < swarm.size; k++) {
            mx += swarm.px[k]; my += swarm.py[k]; mz += swarm.pz[k];
        }
        // Mean position; e.g. two voxels at x=0 and x=2 with equal y and z give a mean x of 1, a
        // sum of 1+1=2, and a result of sqrt(2/2)=1.0.
        mx /= swarm.size; my /= swarm.size; mz /= swarm.size;
        double sum = 0;
        for (int k = 0; k < swarm.size; k++) {
            double dx = swarm.px[k] - mx, dy = swarm.py[k] - my, dz = swarm.pz[k] - mz;
            sum += dx * dx + dy * dy + dz * dz;
        }
        return Math.sqrt(sum / swarm.size);
    }

    /**
     * Builds an immutable list whose lambdas capture mc and only act when each step runs.
     */
    static List<DevAutoTest.Step> steps(Minecraft mc) {
        return List.of(
            new DevAutoTest.Step("loading", 100, () -> {
                // Noon with the daylight cycle off, third-person camera, hidden GUI and a fixed
                // yaw and pitch keep the screenshots comparable from run to run.
                DevGame.command(mc, "jallarex skilltree false");
                DevGame.command(mc, "time set noon");
                DevGame.gameRule(mc, "doDaylightCycle", false);
                mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
                DevGame.hideGui(mc, true);
                mc.player.setYRot(-90f); mc.player.setXRot(10f);
            }),

            new DevAutoTest.Step("human", 5, () -> DevAutoTest.shot(mc, "01-human")),
            new DevAutoTest.Step("activation", 7, () -> DevAutoTest.press(KeyBindings.TOGGLE_FORM)),
            new DevAutoTest.Step("wave", 25, () -> DevAutoTest.shot(mc, "02-wave")),
            new DevAutoTest.Step("swarm", 5, () -> DevAutoTest.shot(mc, "03-swarm")),

            new DevAutoTest.Step("jump", 4, () -> mc.player.jumpFromGround()),
            new DevAutoTest.Step("in the air", 7,
                () -> DevAutoTest.shot(mc, "04-jump")),
            new DevAutoTest.Step("landing", 30,
                () -> DevAutoTest.shot(mc, "05-landing")),

            new DevAutoTest.Step("transfer aim", 6, () -> {
                // Pitch 5 looks almost level before the first TRANSFER press; the start position
                // is taken before the press, so any movement it causes counts.
                mc.player.setXRot(5f);
                transferStart = mc.player.position();
                DevAutoTest.press(KeyBindings.TRANSFER);
            }),
            new DevAutoTest.Step("transfer ghost", 3, () -> {
                // Logs the destination SwarmTransfer.findDestination reports for the current aim,
                // next to the aiming screenshot.
                DevAutoTest.shot(mc, "06a-transfer-aim");
                DevAutoTest.log("transfer target: "
                    + SwarmTransfer.findDestination(mc.player, 1.0f));
            }),
            new DevAutoTest.Step("transfer go", 6, () -> {
                // The second TRANSFER press starts the flight, so watching and the maxima are
                // reset in the same step.
                DevAutoTest.press(KeyBindings.TRANSFER);
                watchTransfer = true;
                lastCamera = null;
                cameraStepAtMove = 0;
                cameraMaxStep = 0;
                flockSpread = 0f;
            }),
            // Eight shots of the flying flock, four ticks apart; the spread is
            // sampled mid-way.
            new DevAutoTest.Step("transfer flock 0", 4, () -> DevAutoTest.shot(mc, "06b0-transfer-flock")),
            new DevAutoTest.Step("transfer flock 1", 4, () -> DevAutoTest.shot(mc, "06b1-transfer-flock")),
            new DevAutoTest.Step("transfer flock 2", 4, () -> DevAutoTest.shot(mc, "06b2-transfer-flock")),
            new DevAutoTest.Step("transfer flock 3", 4, () -> {
                DevAutoTest.shot(mc, "06b3-transfer-flock");
                // The spread is sampled at the fourth of eight flock shots, while the voxels are
                // in flight.
                flockSpread = spread(mc);
            }),
            new DevAutoTest.Step("transfer flock 4", 4, () -> DevAutoTest.shot(mc, "06b4-transfer-flock")),
            new DevAutoTest.Step("transfer flock 5", 4, () -> DevAutoTest.shot(mc, "06b5-transfer-flock")),
            new DevAutoTest.Step("transfer flock 6", 4, () -> DevAutoTest.shot(mc, "06b6-transfer-flock")),
            new DevAutoTest.Step("transfer flock 7", 4, () -> DevAutoTest.shot(mc, "06b7-transfer-flock")),
            new DevAutoTest.Step("transfer landing", 12,
                () -> DevAutoTest.shot(mc, "07a-transfer-landing")),
            new DevAutoTest.Step("transfer arrived", 5, () -> {
                DevAutoTest.shot(mc, "07b-transfer-arrived");
                // Watching stops before the checks so the figures no longer change while they are
                // logged.
                watchTransfer = false;
                double moved = mc.player.position().distanceTo(transferStart);
                DevAutoTest.log(String.format("transfer: moved %.2f blocks", moved));
                // Limits: at least 10 blocks moved, a mid-flight RMS spread of at most 1.2, a
                // camera step of at most 2.5 per sample overall and at most 0.3 in the sample
                // where the player was moved.
                if (moved < 10.0) DevAutoTest.fail("the transfer did not move the player");
                DevAutoTest.log(String.format(
                    "transfer: the voxels flew %.2f blocks from the flock's middle (root mean square), mid-way",
                    flockSpread));
                if (flockSpread > 1.2)
                    DevAutoTest.fail("the voxels did not fly together as a flock");
                DevAutoTest.log(String.format(
                    "transfer: the camera's eyes moved at most %.3f blocks in a tick, %.3f when the player was moved",
                    cameraMaxStep, cameraStepAtMove));
                if (cameraMaxStep > 2.5)
                    DevAutoTest.fail("the camera did not glide to the destination");
                if (cameraStepAtMove > 0.3)
                    DevAutoTest.fail("the camera jumped when the player was moved");
            }),
            new DevAutoTest.Step("transfer settled", 5,
                () -> DevAutoTest.shot(mc, "07c-transfer-settled")),

            new DevAutoTest.Step("deactivation", 9, () -> DevAutoTest.press(KeyBindings.TOGGLE_FORM)),
            new DevAutoTest.Step("recomposition", 30,
                () -> DevAutoTest.shot(mc, "08-recomposition")),
            new DevAutoTest.Step("back", 10, () -> DevAutoTest.shot(mc, "09-human")),

            // The same transformation seen in first person, on the arm.
            new DevAutoTest.Step("first-person view", 20, () -> {
                // First person with the GUI shown and pitch 20 puts the arm in view for the arm
                // screenshots.
                mc.options.setCameraType(CameraType.FIRST_PERSON);
                DevGame.hideGui(mc, false);
                mc.player.setXRot(20f);
            }),
            new DevAutoTest.Step("human arm", 5, () -> DevAutoTest.shot(mc, "10-arm-human")),
            new DevAutoTest.Step("arm activation", 6, () -> DevAutoTest.press(KeyBindings.TOGGLE_FORM)),
            new DevAutoTest.Step("arm wave", 25, () -> DevAutoTest.shot(mc, "11-arm-wave")),
            new DevAutoTest.Step("arm swarm", 5, () -> {
                DevAutoTest.shot(mc, "12-arm-swarm");
                // How many voxels the first-person arm drew last.
                armVoxels = FirstPersonArms.lastVoxelCount();
            }),
            new DevAutoTest.Step("arm deactivation", 9, () -> DevAutoTest.press(KeyBindings.TOGGLE_FORM)),
            new DevAutoTest.Step("arm recomposition", 30,
                () -> DevAutoTest.shot(mc, "13-arm-recomposition")),
            new DevAutoTest.Step("arm back", 10, () -> DevAutoTest.shot(mc, "14-arm-human")),

            // Activating in third person, then coming back to first person.
            new DevAutoTest.Step("activation in F5", 30, () -> {
                // The form is toggled in third person and the view switched back afterwards, so
                // the arm is checked after a transformation that began outside first person.
                mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
                DevAutoTest.press(KeyBindings.TOGGLE_FORM);
            }),
            new DevAutoTest.Step("back to first-person", 8,
                () -> mc.options.setCameraType(CameraType.FIRST_PERSON)),
            new DevAutoTest.Step("arm after F5, wave", 20,
                () -> DevAutoTest.shot(mc, "15-arm-after-f5")),
            new DevAutoTest.Step("arm after F5", 2,
                () -> DevAutoTest.shot(mc, "16-arm-after-f5")),

            // Crouching makes the cube, checked in first person.
            new DevAutoTest.Step("crouching", 15,
                () -> mc.options.keyShift.setDown(true)),
            new DevAutoTest.Step("cube in first-person", 2, () -> {
                // checkCube gets true while crouching and under the ceiling, and false once out of
                // the tunnel, matching whether the cube is expected.
                DevAutoTest.shot(mc, "17-cube-first-person");
                AutoTestChecks.checkCube(mc, true, "crouching");
            }),
            // The cube again in the third person.
            new DevAutoTest.Step("cube in F5", 6,
                () -> mc.options.setCameraType(CameraType.THIRD_PERSON_BACK)),
            new DevAutoTest.Step("cube", 2, () -> DevAutoTest.shot(mc, "18-cube")),

            // A one-block-high tunnel ahead: the cube must enter it and must not
            // be stuck in a wall once the keys are released under the ceiling.
            new DevAutoTest.Step("tunnel", 10, () -> {
                mc.player.setYRot(-90f); mc.player.setXRot(15f);
                tunnelStartX = mc.player.getX();
                // Relative to the feet: a ceiling from x+2 to x+7 at head height spanning z-1 to
                // z+1, plus walls at z-1 and z+1 at foot height, leaving a one-block-high corridor
                // straight ahead along +X.
                DevGame.command(mc, "fill ~2 ~1 ~-1 ~7 ~1 ~1 minecraft:stone");
                DevGame.command(mc, "fill ~2 ~ ~-1 ~7 ~ ~-1 minecraft:stone");
                DevGame.command(mc, "fill ~2 ~ ~1 ~7 ~ ~1 minecraft:stone");
            }),
            new DevAutoTest.Step("into the tunnel", 70,
                () -> mc.options.keyUp.setDown(true)),
            new DevAutoTest.Step("stop in the tunnel", 10, () -> {
                // Both keys are released under the ceiling; dropping the shift key there tests
                // that the cube stays folded.
                mc.options.keyUp.setDown(false);
                mc.options.keyShift.setDown(false);
            }),
            new DevAutoTest.Step("released under the ceiling", 2, () -> {
                DevAutoTest.shot(mc, "19-cube-tunnel");
                double advanced = mc.player.getX() - tunnelStartX;
                DevAutoTest.log(String.format(
                    "progress into the tunnel: %.2f blocks, in a wall: %s",
                    advanced, mc.player.isInWall()));
                // The tunnel starts about 2 blocks ahead, so at least 3 blocks of progress puts
                // the player inside it.
                if (advanced < 3.0)
                    DevAutoTest.fail("the cube did not enter the tunnel");
                if (mc.player.isInWall())
                    DevAutoTest.fail("the player is suffocating in the tunnel");
                AutoTestChecks.checkCube(mc, true, "under the ceiling, key released");
            }),
            // Out of the tunnel, the cube must have unfolded.
            new DevAutoTest.Step("out of the tunnel", 120,
                () -> mc.options.keyUp.setDown(true)),
            new DevAutoTest.Step("unfolded", 10,
                () -> mc.options.keyUp.setDown(false)),
            new DevAutoTest.Step("outside", 2, () -> {
                DevAutoTest.log(String.format("exited %.2f blocks from the entrance",
                    mc.player.getX() - tunnelStartX));
                // After 120 ticks of walking the player is expected to be out in the open, where
                // the cube should have unfolded.
                AutoTestChecks.checkCube(mc, false, "out of the tunnel");
                DevAutoTest.shot(mc, "20-unfolded");
            }));
    }
}
