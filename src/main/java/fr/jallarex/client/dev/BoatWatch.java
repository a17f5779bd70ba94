package fr.jallarex.client.dev;

import fr.jallarex.client.form.Forms;
import fr.jallarex.client.form.PlayerForm;
import fr.jallarex.client.swarm.Swarm;
import fr.jallarex.mixin.client.CameraAccess;
import fr.jallarex.power.SwarmBoat;
import fr.jallarex.power.WaterWalk;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Watches the voxel boat during the auto test. The boat must stay under the feet, keep its
 * shape and row. Getting in must not pull the player back, freeze them or turn the boat. The
 * camera must stay at a passenger's eyes, and the vanilla boat must never be drawn.
 */
public final class BoatWatch {
    private BoatWatch() {
    }

    /** Number of frames where the vanilla boat model was drawn. Must stay at zero. */
    private static int vanillaBoatFrames;

    /** Called when a vanilla boat gets drawn. */
    public static void vanillaBoatDrawn() {
        vanillaBoatFrames++;
    }

    /** Whether getting into the boat is being watched. */
    static boolean mountWatch;

    /** Largest turn of the voxel boat between two consecutive ticks, in degrees. */
    private static float boatTurn;
    /**
     * NaN until the first yaw is seen, so the first tick records no turn.
     */
    private static float lastBoatYaw = Float.NaN;

    /** Smallest step of the player relative to the one before, measured while they're riding. */
    private static float slowestStep = 1.0f;
    private static Vec3 lastPos;
    private static Vec3 lastStep;

    /** Largest backward step of the player between two consecutive ticks; if they have been held back, it shows here. */
    private static float pulledBack;

    /** Ticks spent riding: the mount watch stops a few ticks after getting in. */
    private static int ridingTicks;

    /** Per tick: how far the player moved along their own previous move (negative = holding
     * back), and where the voxel boat points. */
    static void trackMount(Minecraft mc) {
        if (!mountWatch) return;
        LocalPlayer player = mc.player;
        // Short-circuit: ridingTicks only counts ticks spent riding, so the watch ends on the
        // sixth riding tick. If the player never rides, it stays 0 and the report fails.
        if (SwarmBoat.rides(player) && ++ridingTicks > 5) {
            mountWatch = false;
            return;
        }
        PlayerForm form = Forms.get(player.getId());
        if (form != null && form.swarm() != null && form.waterBlend() >= 1f) {
            float yaw = form.swarm().boatYaw() * Mth.RAD_TO_DEG;
            if (!Float.isNaN(lastBoatYaw)) {
                // wrapDegrees keeps a turn across the ±180 seam small. For example, 179 to -179
                // counts as 2 degrees, not 358.
                boatTurn = Math.max(boatTurn, Math.abs(Mth.wrapDegrees(yaw - lastBoatYaw)));
            }
            lastBoatYaw = yaw;
        }
        Vec3 pos = player.position();
        if (lastPos != null) {
            // Only horizontal movement counts, so bobbing or climbing into the boat does not show
            // as holding back.
            Vec3 step = pos.subtract(lastPos).multiply(1, 0, 1);
            // Steps of 0.05 blocks or less are skipped. Standing still then does not count, and
            // the ratio below never divides by a near-zero length.
            if (lastStep != null && lastStep.length() > 0.05) {
                // Projects this step onto the direction of the previous one. With a previous step
                // of (0.2, 0, 0) and this one (-0.01, 0, 0), along is -0.01, so pulledBack becomes
                // 0.01. A step of 0.1 after 0.2 gives a ratio of 0.5, which fails the 0.6 bound.
                double along = step.dot(lastStep) / lastStep.length();
                pulledBack = Math.max(pulledBack, (float) -along);
                if (player.isPassenger()) {
                    slowestStep = Math.min(slowestStep, (float) (along / lastStep.length()));
                }
            }
            lastStep = step;
        }
        lastPos = pos;
    }

    static boolean eyeWatch;
    static float eyeMax;
    private static int eyeTicks;

    /** How far the camera is from a boat passenger's eye height, this tick and the one before,
     * while riding the voxel boat or seated on the water. */
    static void trackEyes(Minecraft mc) {
        if (!eyeWatch) return;
        LocalPlayer player = mc.player;
        boolean riding = SwarmBoat.rides(player);
        boolean seated = fr.jallarex.power.WaterWalk.isSeated(player) && player.onGround();
        if (!riding && !seated) return;
        double surface = fr.jallarex.power.WaterWalk.surfaceNear(player.level(),
                player.getX(), player.getY(), player.getZ(), 0.5);
        if (Double.isNaN(surface)) return;
        Camera camera = mc.gameRenderer.mainCamera();
        // Expected camera height above the baseline, in blocks. The offset is the deviation from
        // it.
        float eye = WaterWalk.SEATED_EYE_HEIGHT;
        fr.jallarex.mixin.client.CameraAccess eyes = (fr.jallarex.mixin.client.CameraAccess) camera;
        double pov = player.getY() + eyes.jallarex$eyeHeight();
        // Baseline: the water surface while riding, the feet while seated.
        double body = riding ? surface : player.getY();
        double offset = pov - body - eye;
        // Both ends of the tick are checked, so a jump in either the position or the eye height
        // shows up.
        double previous = player.yo + eyes.jallarex$eyeHeightOld();
        double previousBody = riding ? surface : player.yo;
        eyeMax = Math.max(eyeMax, (float) Math.max(
                Math.abs(offset), Math.abs(previous - previousBody - eye)));
        eyeTicks++;
    }

    static void logEyes(String when) {
        DevAutoTest.log(String.format("%s: camera at most %.3f from a boat passenger's eyes (%d ticks)",
                when, eyeMax, eyeTicks));
        // Fewer than 10 measured ticks also fails, so a watch that barely ran cannot pass.
        // eyeTicks restarts for the next phase.
        if (eyeTicks < 10 || eyeMax > 0.06f) {
            DevAutoTest.fail(when + ": the view moved getting into or out of the boat");
        }
        eyeTicks = 0;
    }

    private static float rowed;
    private static float lastRow = Float.NaN;

    /** How much the paddle voxels were lifted above the hull voxels while the boat is ridden,
     * per tick: they dip in and out with the rowing exactly when this is not constant. */
    private static float paddleLow = Float.MAX_VALUE;
    private static float paddleHigh = -Float.MAX_VALUE;

    /** Whether the ridden boat is being watched. */
    static boolean boatWatch;

    static void trackBoat(Minecraft mc) {
        if (!boatWatch) return;
        PlayerForm form = Forms.get(mc.player.getId());
        fr.jallarex.client.swarm.Swarm swarm = form != null ? form.swarm() : null;
        // Losing the swarm or a partial water blend restarts the settle count.
        if (swarm == null || form.waterBlend() < 1f) {
            boatSettled = 0;
            return;
        }
        // Only a settled boat counts: right after the swap the voxels are still gathering.
        if (++boatSettled < 15) return;
        float offX = 0f;
        float offZ = 0f;
        float travel = 0f;
        float paddleY = 0f;
        float hullY = 0f;
        int swimming = 0;
        int rowing = 0;
        for (int k = 0; k < swarm.size; k++) {
            // Only voxels fully in the water count.
            if (swarm.waterShare[k] < 0.99f) continue;
            offX += swarm.px[k];
            offZ += swarm.pz[k];
            if (swarm.onPaddle(k)) {
                paddleY += swarm.py[k];
                rowing++;
            } else {
                hullY += swarm.py[k];
            }
            if (!swarm.onPaddle(k)) {
                // Paddle voxels dip on purpose, so only hull voxels count toward sinking.
                boatSink = Math.max(boatSink, form.waterSurfaceY() - swarm.py[k]);
            }
            float dx = swarm.px[k] - swarm.tx[k];
            float dy = swarm.py[k] - swarm.ty[k];
            float dz = swarm.pz[k] - swarm.tz[k];
            travel += (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            swimming++;
        }
        if (swimming == 0) return;
        // Needs both paddle and hull voxels, so neither average divides by zero.
        if (rowing > 0 && rowing < swimming) {
            float lifted = paddleY / rowing - hullY / (swimming - rowing);
            paddleLow = Math.min(paddleLow, lifted);
            paddleHigh = Math.max(paddleHigh, lifted);
        }
        float row = form.rowPhase();
        if (!Float.isNaN(lastRow)) {
            float advance = row - lastRow;
            // Assumes the phase only moves forward, by less than a full turn per tick. For
            // example, 6.1 to 0.2 gives -5.9 + 2π ≈ 0.383.
            if (advance < 0f) advance += Mth.TWO_PI;
            rowed += advance;
        }
        lastRow = row;
        // Horizontal distance of the voxels' centroid from the feet.
        boatOffset = Math.max(boatOffset, (float) Math.sqrt(offX * offX + offZ * offZ) / swimming);
        // Summed per tick and divided by boatTicks in the report to give the mean.
        boatSpread += travel / swimming;
        boatSpreadMax = Math.max(boatSpreadMax, travel / swimming);
        boatTicks++;
    }

    private static float boatOffset;
    private static float boatSink;
    private static float boatSpread;
    private static float boatSpreadMax;
    private static int boatTicks;

    /** Ticks since the swap: the swarm does not snap under the player, so only a settled boat counts. */
    private static int boatSettled;

    /** Logs what was measured during the boat ride and fails the test when any of it is out of bounds. */
    static void reportBoatRide() {
        DevAutoTest.log(String.format("boat: center at most %.2f blocks from the feet, voxels at most %.3f below the surface, %.3f blocks from their place on average, at most %.3f (%d ticks)",
                boatOffset, boatSink, boatSpread / Math.max(1, boatTicks), boatSpreadMax, boatTicks));
        if (boatTicks < 40 || boatOffset > 0.20f) {
            DevAutoTest.fail("the boat does not stay under the feet");
        }
        if (boatSink > 0.13f) {
            DevAutoTest.fail("the boat sinks under the surface");
        }
        if (boatSpreadMax > 0.12f) {
            DevAutoTest.fail("the boat loses its shape");
        }
        DevAutoTest.log(String.format("boat: the paddles rowed %.1f strokes", rowed / Mth.TWO_PI));
        // Less than 2π means not even one full stroke.
        if (rowed < Mth.TWO_PI) {
            DevAutoTest.fail("the paddles do not row");
        }
        DevAutoTest.log(String.format("boat: the paddles' voxels went up and down by %.2f blocks", paddleHigh - paddleLow));
        // Written negated so the test also fails when nothing was measured. The untouched
        // sentinels give -Infinity, and NaN would fail too.
        if (!(paddleHigh - paddleLow >= 0.10f)) {
            DevAutoTest.fail("the paddles' voxels do not move with the rowing");
        }
        logEyes("boat ride");
        DevAutoTest.log(String.format("getting into the boat: pulled back at most %.3f blocks in a tick", pulledBack));
        if (ridingTicks == 0) {
            DevAutoTest.fail("the player never got into the boat");
        }
        if (pulledBack > 0.03f) {
            DevAutoTest.fail("getting into the boat pulled the player back");
        }
        DevAutoTest.log(String.format("getting into the boat: slowest step %.2f of the one before", slowestStep));
        if (slowestStep < 0.6f) {
            DevAutoTest.fail("getting into the boat froze the player");
        }
        DevAutoTest.log(String.format("getting into the boat: voxel boat turned at most %.1f degrees in a tick, vanilla boat drawn in %d frames",
                boatTurn, vanillaBoatFrames));
        if (boatTurn > 5f) {
            DevAutoTest.fail("getting into the boat turned the voxel boat");
        }
        if (vanillaBoatFrames > 0) {
            DevAutoTest.fail("the vanilla boat showed");
        }
    }
}
