/*
 * Builds the ordered list of scripted steps that exercise the elytra wings and check them. Each
 * step pairs a name and a tick count (the ascension waits compute it as seconds times 20) with an
 * action that runs commands, moves or aims the player, presses keys, logs and takes screenshots.
 * The list runs two ascensions under the elytra, a rocket burst, a crash into a wall, a dive into
 * the ground, then a power toggle and a transfer while gliding. Steps share static fields: one
 * step resets counters or saves a spot, later steps or the track hook raise them, and a verdict
 * step compares them with thresholds, so the steps depend on running in the order they are added.
 */
package fr.jallarex.client.dev;

import fr.jallarex.client.KeyBindings;
import fr.jallarex.client.form.AscensionStages;
import fr.jallarex.client.form.Forms;
import fr.jallarex.client.form.PlayerForm;
import fr.jallarex.client.render.mc26.HeavenSky;
import fr.jallarex.client.swarm.Swarm;
import fr.jallarex.power.SwarmTransfer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Debug scenario for the wings: the ascension under the elytra, the wings
 * forming, a rocket burst, crashes against a wall and into the ground, and the
 * power changing body while gliding.
 *
 * Screenshots:
 *   - 100-wings                  : the wings formed
 *   - 101-wings-rocket-N         : wings during the rocket burst
 *   - 102-wings-wall-crash       : just after the run against the wall
 *   - 103-wings-dive-crash       : just after the dive into the ground
 */
final class WingSteps {

    /**
     * Only static members are used; the class is never instantiated.
     */
    private WingSteps() {}

    /**
     * ROCKETS steps of ROCKET_EVERY ticks each, so the burst spans 24 × 8 = 192 ticks.
     */
    private static final int ROCKETS = 24;
    private static final int ROCKET_EVERY = 8;

    // burst tracking for the final assertions
    private static float worstFar = 0f;
    /**
     * Both start at zero and only report raises them. Report also runs at the "wings formed" step,
     * so that sample counts toward the rocket-burst verdict too.
     */
    private static int worstBad = 0;

    /**
     * Builds the full list up front. Every player or world value is read inside a lambda, so it is
     * taken when that step runs, not while the list is built; only loop indexes such as n are
     * fixed at build time.
     */
    static List<DevAutoTest.Step> steps(Minecraft mc) {
        List<DevAutoTest.Step> s = new ArrayList<>();

        // The ascension steps go first. They put the player in creative as a swarm at a cleared
        // take-off spot, and every later step builds on that state.
        ascension(mc, s);

        // ===================== inner wing formation ====================
        s.add(new DevAutoTest.Step("wings", 50, () -> {
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            DevGame.command(mc, "item replace entity @s armor.chest with minecraft:elytra");
            // The relative tp lifts the player 200 blocks so that the wings form in open air, well
            // away from the ground.
            DevGame.command(mc, "tp @s ~ ~200 ~"); // wings formation in the sky
        }));
        s.add(new DevAutoTest.Step("wings formed", 4, () -> {
            // This first report sample already feeds worstFar and worstBad.
            report(mc, "wings formed");
            DevAutoTest.shot(mc, "100-wings");
        }));

        // ===================== gliding ====================
        // look up and start gliding on the server
        s.add(new DevAutoTest.Step("wings glide", 10, () -> {
            mc.player.setXRot(-20f);
            ServerPlayer sp = AutoTestChecks.serverPlayer(mc);
            // startFallFlying runs on the integrated server's thread through execute. If no server
            // player is found, the glide is skipped without any error.
            if (sp != null) mc.getSingleplayerServer().execute(sp::startFallFlying);
        }));

        // ===================== rockets in the face ====================
        for (int i = 0; i < ROCKETS; i++) {
            final int n = i;
            // Each rocket step gets ROCKET_EVERY ticks, and the pitch is reset to -20 every time
            // so the boosts keep pushing upward and forward.
            s.add(new DevAutoTest.Step("wings rocket " + i, ROCKET_EVERY, () -> {
                mc.player.setXRot(-20f);
                ServerPlayer sp = AutoTestChecks.serverPlayer(mc);
                if (sp != null) {
                    mc.getSingleplayerServer().execute(() -> {
                        // The rocket is attached to the server player as its owner, which is how
                        // vanilla boosts a gliding player rather than firing a free projectile.
                        FireworkRocketEntity fw = new FireworkRocketEntity(
                            sp.level(), new ItemStack(Items.FIREWORK_ROCKET), sp);
                        sp.level().addFreshEntity(fw);
                    });
                }
                report(mc, "rocket " + n);
                // n % 6 == 5 picks rockets 5, 11, 17 and 23, which gives four screenshots across
                // the 24 rockets.
                if (n % 6 == 5) DevAutoTest.shot(mc, "101-wings-rocket-" + n);
            }));
        }
        s.add(new DevAutoTest.Step("wings after the rockets", 2, () -> {
            DevAutoTest.log(String.format(Locale.ROOT,
                "wings rockets: farthest mean distance %.2f, at most %d voxels not finite",
                worstFar, worstBad));
            // worstBad is the largest number of non-finite voxels in any one sample. A single NaN
            // voxel in any sample fails this check.
            if (worstBad > 0) DevAutoTest.fail("voxels with no position (NaN) during the rocket burst");
            // worstFar is the highest per-sample mean distance of the voxels from the swarm's
            // point (0, 0.9, 0). A mean above 3 blocks counts as a lost swarm.
            if (worstFar > 3.0f) DevAutoTest.fail("the swarm was lost far from the player during the rocket burst");
        }));

        // ===================== run up against a wall ====================
        s.add(new DevAutoTest.Step("wings wall", 4, () -> {
            // Leftover rockets from the burst are removed first, so they do not keep boosting the
            // player into the wall run.
            DevGame.command(mc, "kill @e[type=minecraft:firework_rocket]");
            // The fills use the block coordinates taken here. Air spans x from clearX-2 to
            // clearX+5, y ±5 and z ±6, and a one-block-thick stone wall stands at clearX+6, so the
            // run has 5.5 blocks of clear air ahead.
            int clearX = mc.player.getBlockX();
            int y = mc.player.getBlockY();
            int z = mc.player.getBlockZ();
            // cleared air around the player and a stone wall 6 blocks to the east
            DevGame.command(mc, String.format("fill %d %d %d %d %d %d minecraft:air",
                clearX - 2, y - 5, z - 6, clearX + 5, y + 5, z + 6));
            DevGame.command(mc, String.format("fill %d %d %d %d %d %d minecraft:stone",
                clearX + 6, y - 5, z - 6, clearX + 6, y + 5, z + 6));
            // Yaw -90 faces +x, toward the wall, with a level pitch. The player is placed at the
            // centre of its block.
            DevGame.command(mc, String.format(Locale.ROOT, "tp @s %.1f %d %.1f -90 0",
                clearX + 0.5, y, z + 0.5));
            ServerPlayer sp = AutoTestChecks.serverPlayer(mc);
            if (sp != null) mc.getSingleplayerServer().execute(sp::startFallFlying);
        }));
        // crashToward(1.6, 0) sets 1.6 blocks per tick along +x with no vertical speed, which the
        // log reports as 32 b/s.
        s.add(new DevAutoTest.Step("wings wall crash", 2, () -> crashToward(mc, 1.6, 0.0)));
        s.add(new DevAutoTest.Step("wings wall crashed", 5, () -> DevAutoTest.shot(mc, "102-wings-wall-crash")));
        // half a second after the wall, the body must be spread
        s.add(new DevAutoTest.Step("wings wall spread", 10, () -> {
            DevAutoTest.shot(mc, "102b-wings-wall-crash");
            // The check runs 10 ticks after the crash screenshot. 0.30 is passed as the lower
            // bound to AutoTestChecks.checkImpact for this landing.
            checkCrash(mc, "wall crash", 0.30f);
        }));

        // ===================== diagonal dive into the ground ====================
        s.add(new DevAutoTest.Step("wings dive", 4, () -> {
            // The dive starts 20 blocks west of the current spot. The MOTION_BLOCKING heightmap
            // gives the first free height above the top blocking block there, and the player is
            // put 24 blocks above it.
            int x = mc.player.getBlockX() - 20;
            int z = mc.player.getBlockZ();
            int top = mc.player.level().getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
            // Yaw -90 faces +x and pitch 60 looks steeply down, so the player heads diagonally
            // toward the ground east of the start.
            DevGame.command(mc, String.format(Locale.ROOT, "tp @s %.1f %d %.1f -90 60",
                x + 0.5, top + 24, z + 0.5));
            ServerPlayer sp = AutoTestChecks.serverPlayer(mc);
            if (sp != null) mc.getSingleplayerServer().execute(sp::startFallFlying);
        }));
        // The dive is launched at (0.3, -2.2) blocks per tick: sqrt(0.09 + 4.84) ≈ 2.22, which
        // logs as about 44.4 b/s.
        s.add(new DevAutoTest.Step("wings dive down", 14, () -> crashToward(mc, 0.3, -2.2)));
        s.add(new DevAutoTest.Step("wings dive crashed", 4, () -> DevAutoTest.shot(mc, "103-wings-dive-crash")));
        s.add(new DevAutoTest.Step("wings dive spread", 10, () -> {
            DevAutoTest.shot(mc, "103b-wings-dive-crash");
            checkCrash(mc, "dive crash", 0.30f);
        }));

        // ===================== the power changes body while gliding ===========

        // -- turning the power off --
        s.add(new DevAutoTest.Step("glide morph", 40, () -> {
            // The ground spot is saved here so the "glide over" step can bring the player back to
            // it. Y is stored as a block coordinate and X and Z as exact doubles.
            glideGroundX = mc.player.getX();
            glideGroundY = mc.player.getBlockY();
            glideGroundZ = mc.player.getZ();
            DevGame.command(mc, "kill @e[type=minecraft:firework_rocket]");
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            DevGame.command(mc, "item replace entity @s armor.chest with minecraft:elytra");
            // A stack of 64 rockets in the main hand lets the later keyUse presses fire boosts.
            DevGame.command(mc, "item replace entity @s weapon.mainhand with minecraft:firework_rocket 64");
            setSwarm(mc, false);
        }));
        // setSwarm presses the toggle only when the wanted state still differs, so this second
        // call acts only if the first press did not take.
        s.add(new DevAutoTest.Step("glide morph human", 40, () -> setSwarm(mc, false)));
        s.add(new DevAutoTest.Step("glide morph up", 3, () -> {
            if (wantsSwarm(mc)) DevAutoTest.fail("glide morph: the power could not be turned off");
            // The player is taken 100 blocks straight up from where it stands, facing +x with
            // pitch -20, which looks slightly up.
            DevGame.command(mc, String.format(Locale.ROOT, "tp @s %.1f %.1f %.1f -90 -20",
                mc.player.getX(), mc.player.getY() + 100, mc.player.getZ()));
        }));
        s.add(new DevAutoTest.Step("glide morph glide", 4, () -> startGlide(mc)));
        s.add(new DevAutoTest.Step("glide morph rocket", 4, () -> {
            DevAutoTest.log("glide morph: gliding " + mc.player.isFallFlying()
                + ", holding " + mc.player.getMainHandItem());
            DevAutoTest.press(mc.options.keyUse);
        }));
        // the morph: back into a swarm while gliding
        s.add(new DevAutoTest.Step("glide morph toggle", 0, () -> {
            DevAutoTest.log(String.format(Locale.ROOT, "glide morph: speed %.1f b/s",
                mc.player.getDeltaMovement().length() * 20.0));
            // The form toggle and a rocket use are pressed in the same step, so the morph happens
            // while a boost is being applied.
            DevAutoTest.press(KeyBindings.TOGGLE_FORM);
            DevAutoTest.press(mc.options.keyUse); // and a rocket at the same time
        }));
        // This appends the watch, 90 one-tick samples and a verdict for the morph. The screenshots
        // are named from "120-glide-morph".
        watchGlide(mc, s, "glide morph", "120-glide-morph");

        // -- the swarm under the elytra --
        s.add(new DevAutoTest.Step("glide transfer", 40, () -> {
            DevGame.command(mc, "kill @e[type=minecraft:firework_rocket]");
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            DevGame.command(mc, "item replace entity @s armor.chest with minecraft:elytra");
            DevGame.command(mc, "item replace entity @s weapon.mainhand with minecraft:firework_rocket 64");
            setSwarm(mc, true);
        }));
        // go up 100 blocks above the ground first
        s.add(new DevAutoTest.Step("glide transfer up", 3, () -> {
            if (!wantsSwarm(mc)) DevAutoTest.fail("glide transfer: the power could not be turned on");
            int x = mc.player.getBlockX();
            int z = mc.player.getBlockZ();
            // Unlike the morph, height is measured from the heightmap here, so the glide starts
            // 100 blocks above the ground below, not above the current position.
            int top = mc.player.level().getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
            DevGame.command(mc, String.format(Locale.ROOT, "tp @s %.1f %d %.1f -90 -10",
                x + 0.5, top + 100, z + 0.5));
        }));
        s.add(new DevAutoTest.Step("glide transfer glide", 4, () -> startGlide(mc)));
        s.add(new DevAutoTest.Step("glide transfer rocket", 6, () -> DevAutoTest.press(mc.options.keyUse)));
        // a platform 24 blocks ahead on x and 20 below, in sight
        s.add(new DevAutoTest.Step("glide transfer aim", 3, () -> {
            // The 9×9 stone platform is centred 24 blocks along +x and 20 blocks below the player.
            // glidePlatform is its top centre, one block above the stone.
            int x = mc.player.getBlockX() + 24;
            int y = mc.player.getBlockY() - 20;
            int z = mc.player.getBlockZ();
            DevGame.command(mc, String.format("fill %d %d %d %d %d %d minecraft:stone",
                x - 4, y, z - 4, x + 4, y, z + 4));
            glidePlatform = new Vec3(x + 0.5, y + 1, z + 0.5);
            // The player is aimed at the platform before the first transfer press, so the platform
            // lies in the view direction.
            lookAt(mc, glidePlatform);
            PlayerForm f = Forms.get(mc.player.getId());
            DevAutoTest.log("glide transfer: gliding " + mc.player.isFallFlying()
                + ", swarm " + (f != null && f.wanted().swarm())
                + ", wings " + (f != null && f.swarm() != null && f.swarm().wingsActive()));
            DevAutoTest.press(KeyBindings.TRANSFER);
        }));
        s.add(new DevAutoTest.Step("glide transfer go", 0, () -> {
            // The player is aimed again, since the glide has moved it since the last step. The
            // destination is then computed from that same view just before the second press, so
            // the later check compares against what the transfer should pick.
            lookAt(mc, glidePlatform);
            glideTarget = SwarmTransfer.findDestination(mc.player, 1.0f);
            DevAutoTest.log("glide transfer target: " + glideTarget
                + ", speed " + String.format(Locale.ROOT, "%.1f b/s",
                mc.player.getDeltaMovement().length() * 20.0));
            DevAutoTest.press(KeyBindings.TRANSFER);
        }));
        // Same watch sequence as the morph, with screenshots named from "121-glide-transfer".
        watchGlide(mc, s, "glide transfer", "121-glide-transfer");
        s.add(new DevAutoTest.Step("glide transfer moved", 0, () -> {
            DevAutoTest.log(String.format(Locale.ROOT,
                "glide transfer: ended %.2f blocks from its destination",
                glideTarget == null ? -1.0 : mc.player.position().distanceTo(glideTarget)));
            // the destination is on the platform (one block up, at its centre)
            if (glideTarget == null || Math.abs(glideTarget.y - glidePlatform.y) > 0.5) {
                DevAutoTest.fail("glide transfer: the destination is not the platform");
            }
            // A null destination fails both this check and the platform check.
            if (glideTarget == null || mc.player.position().distanceTo(glideTarget) > 0.5) {
                DevAutoTest.fail("glide transfer: the player was not moved to the destination");
            }
        }));

        s.add(new DevAutoTest.Step("glide over", 30, () -> {
            DevGame.command(mc, "kill @e[type=minecraft:firework_rocket]");
            DevGame.command(mc, "item replace entity @s weapon.mainhand with minecraft:air");
            // This brings the player back to the spot saved at the start of the glide morph, with
            // the rockets cleared and the hand emptied.
            DevGame.command(mc, String.format(Locale.ROOT, "tp @s %.1f %d %.1f",
                glideGroundX, glideGroundY, glideGroundZ));
        }));

        return s;
    }

    /**
     * glideTarget and glidePlatform are set by the transfer aim and go steps and read by the
     * "glide transfer moved" check.
     */
    private static Vec3 glideTarget;
    private static Vec3 glidePlatform;
    private static double glideGroundX, glideGroundZ;
    private static int glideGroundY;

    // -------------------- the power changes body while gliding --------------------

    private static int glideFewest;
    /**
     * Highest mean voxel distance seen while the checked condition held and the swarm was not
     * flying. It is reset to 0 at the start of each watch.
     */
    private static float glideFarthest;

    /** Ticks watched after each glide change. */
    private static final int GLIDE_WATCH = 90;

    /**
     * Sets yaw and pitch so the eyes point at the target. In Minecraft's convention, yaw
     * atan2(-dx, dz) is 0 toward +z and -90 toward +x, and pitch is positive when looking down.
     */
    private static void lookAt(Minecraft mc, Vec3 at) {
        // the view from the player's own eyes
        Vec3 d = at.subtract(mc.player.getEyePosition());
        mc.player.setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
        // For example, a point 10 blocks east and 10 below the eyes gives d = (10, -10, 0): yaw
        // atan2(-10, 0) = -90 and pitch -atan2(-10, 10) = +45, looking down.
        mc.player.setXRot((float) Math.toDegrees(-Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z))));
    }

    private static void startGlide(Minecraft mc) {
        ServerPlayer sp = AutoTestChecks.serverPlayer(mc);
        if (sp != null) mc.getSingleplayerServer().execute(sp::startFallFlying);
    }

    private static boolean wantsSwarm(Minecraft mc) {
        // The form is looked up by entity id. With no form, the player counts as not wanting the
        // swarm.
        PlayerForm f = Forms.get(mc.player.getId());
        return f != null && f.wanted().swarm();
    }

    private static void setSwarm(Minecraft mc, boolean on) {
        boolean was = wantsSwarm(mc);
        DevAutoTest.log("power " + (was ? "on" : "off") + ", wanted " + (on ? "on" : "off"));
        // The key flips the power, so it is pressed only when the current state differs from the
        // one asked for; pressing when they match would turn it the wrong way.
        if (was != on) DevAutoTest.press(KeyBindings.TOGGLE_FORM);
    }

    private static void watchGlide(Minecraft mc, java.util.List<DevAutoTest.Step> s, String what, String shot) {
        s.add(new DevAutoTest.Step(what + " watch", 0, () -> {
            // This reset runs as its own step, so each watched glide gets its own verdict and the
            // morph result does not leak into the transfer result.
            glideFewest = Integer.MAX_VALUE;
            glideFarthest = 0f;
        }));
        for (int i = 0; i < GLIDE_WATCH; i++) {
            final int n = i;
            s.add(new DevAutoTest.Step(what + " tick " + i, 1, () -> {
                PlayerForm f = Forms.get(mc.player.getId());
                Swarm sw = f != null ? f.drawSwarm() : null;
                // hidden being true implies f is not null, which the later calls on f rely on.
                boolean hidden = f != null && f.hidesModel();
                int visible = 0, bad = 0;
                double spread = 0;
                // A non-null sw implies a non-null f. When there is no drawn swarm or the form is
                // not visible, nothing is counted, so visible is 0 and far is 0.
                if (sw != null && f.isVisible()) {
                    for (int j = 0; j < sw.size; j++) {
                        float x = sw.px[j], y = sw.py[j], z = sw.pz[j];
                        // Non-finite voxels are counted as bad and left out of both the drawn
                        // count and the distance sum.
                        if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)) {
                            bad++;
                            continue;
                        }
                        // Voxels scaled down to 0.05 or less are not counted as drawn, since they
                        // are too small to be seen.
                        if (sw.scale[j] > 0.05f) {
                            visible++;
                            spread += Math.sqrt(x * x + (y - 0.9) * (y - 0.9) + z * z);
                        }
                    }
                }
                // The divisor is at least 1, so far is 0 when no voxel is drawn; the sum holds
                // only the drawn voxels.
                float far = (float) (spread / Math.max(1, visible));
                // only counted while the model is hidden and the form is neither a mob nor a block;
                // the distance only while the swarm is not flying
                if (hidden && !f.isMobSolid() && !f.isSolidBlock()) {
                    glideFewest = Math.min(glideFewest, visible);
                    if (sw == null || !sw.flying()) glideFarthest = Math.max(glideFarthest, far);
                }
                DevAutoTest.log(String.format(Locale.ROOT,
                    "%s %d: phase %s, model hidden %s, swarm %s, drawn %d, not finite %d, mean distance %.2f, gliding %s, at %.1f %.1f %.1f",
                    what, n, f != null ? f.phase() : "none", hidden, sw != null ? sw.size : -1,
                    visible, bad, far, mc.player.isFallFlying(),
                    mc.player.getX(), mc.player.getY(), mc.player.getZ()));
                // n % 15 == 4 takes screenshots at ticks 4, 19, 34, 49, 64 and 79, named for
                // example "120-glide-morph-04".
                if (n % 15 == 4) DevAutoTest.shot(mc, String.format(Locale.ROOT, "%s-%02d", shot, n));
            }));
        }
        s.add(new DevAutoTest.Step(what + " verdict", 2, () -> {
            DevAutoTest.log(String.format(Locale.ROOT,
                "%s: fewest voxels drawn %d, farthest mean distance %.2f",
                what, glideFewest, glideFarthest));
            // Integer.MAX_VALUE means the hidden, non-mob, non-block condition never held in any
            // of the 90 ticks.
            if (glideFewest == Integer.MAX_VALUE) {
                DevAutoTest.fail(what + ": the player never turned into a swarm");
            } else if (glideFewest < 200) {
                DevAutoTest.fail(what + ": the player vanished (model hidden, " + glideFewest + " voxels drawn)");
            }
            if (glideFarthest > 3.0f) {
                DevAutoTest.fail(what + ": the voxels were lost far from the player");
            }
        }));
    }

    // -------------------- the ascension under the elytra --------------------

    private static final float[] ASCENSION_SHOTS = {0.9f, 1.9f, 2.6f, 3.5f, 4.6f, 5.3f, 6.0f, 6.9f, 7.8f, 9.4f};

    /**
     * Maximum values of the ascension stages and the largest horizontal drift, filled by watch.
     * They are reset by the "ascension elytra" step.
     */
    private static float maxLift, maxBeam, maxHalo, maxDark, strayed;
    /**
     * Range of the distance between the halo and the top of the head. It is sampled only while the
     * halo is above 0.9.
     */
    private static float haloGapMin, haloGapMax;
    private static double startX, startZ;
    /**
     * While true, track forwards to watch. It is set when the elytra go on and cleared before the
     * checks.
     */
    private static boolean watching;

    /** The ascension: putting the elytra on as a swarm. */
    private static void ascension(Minecraft mc, java.util.List<DevAutoTest.Step> s) {
        // This setup step leaves the player in creative at noon with clear weather and the swarm
        // power on, which every later step assumes.
        s.add(new DevAutoTest.Step("ascension", 40, () -> {
            DevGame.command(mc, "clear @s");
            DevGame.command(mc, "gamemode creative");
            DevGame.command(mc, "time set noon");
            DevGame.command(mc, "weather clear");
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            // the take-off spot, cleared so that nothing caps the climb
            BlockPos base = mc.player.blockPosition();
            // The take-off spot is 140 blocks toward -x, with a 21×21 area cleared from the feet
            // up 12 blocks.
            BlockPos takeOff = new BlockPos(base.getX() - 140, base.getY(), base.getZ());
            DevGame.command(mc, String.format("fill %d %d %d %d %d %d minecraft:air",
                takeOff.getX() - 10, takeOff.getY(), takeOff.getZ() - 10,
                takeOff.getX() + 10, takeOff.getY() + 12, takeOff.getZ() + 10));
            // looking up toward the sky
            DevGame.command(mc, String.format(Locale.ROOT, "tp @s %.1f %d %.1f 90 -28",
                takeOff.getX() + 0.5, takeOff.getY(), takeOff.getZ() + 0.5));
            // the ascension needs the power on
            PlayerForm f = Forms.get(mc.player.getId());
            // If the player has no form yet, it is treated as power off and the toggle is pressed.
            if (f == null || !f.wanted().swarm()) DevAutoTest.press(KeyBindings.TOGGLE_FORM);
        }));
        s.add(new DevAutoTest.Step("ascension elytra", 4, () -> {
            startX = mc.player.getX();
            startZ = mc.player.getZ();
            // The counters are reset before the elytra are put on, so the first samples already
            // start from zero and from this start position.
            maxLift = maxBeam = maxHalo = maxDark = strayed = 0;
            haloGapMin = Float.MAX_VALUE;
            haloGapMax = 0;
            watching = true;
            DevGame.command(mc, "item replace entity @s armor.chest with minecraft:elytra");
        }));
        s.add(new DevAutoTest.Step("ascension started", 0, () -> {
            AscensionStages a = ascension(mc);
            // The ascension must already be active in the step right after the elytra go on.
            if (a == null || !a.active()) DevAutoTest.fail("the ascension did not start when the elytra were put on as a swarm");
        }));
        float prev = 0.1f;
        for (int i = 0; i < ASCENSION_SHOTS.length; i++) {
            float at = ASCENSION_SHOTS[i];
            // With prev at 0.1 and the first shot at 0.9, the gap is round(0.8 × 20) = 16 ticks,
            // so the wait step gets 15. For the next shot, 1.9 − 0.9 gives 20. The max keeps the
            // gap at least 1, so the wait is never negative.
            int gap = Math.max(1, Math.round((at - prev) * 20f));
            prev = at;
            final int n = i;
            s.add(new DevAutoTest.Step("ascension wait " + i, gap - 1, () -> {}));
            s.add(new DevAutoTest.Step("ascension " + i, 0, () -> {
                // Each screenshot step also samples, so the maxima cover the shot moments even
                // without track.
                watch(mc);
                AscensionStages a = ascension(mc);
                DevAutoTest.log(String.format(Locale.ROOT,
                    "ascension %.1f s: age %.2f, dark %.2f, clouds %.2f, hole %.2f, light %.2f (down %.2f), lift %.2f, halo %.2f, strayed %.3f",
                    at, a != null ? a.age() : -1, a != null ? a.darkness() : 0,
                    a != null ? a.clouds() : 0, a != null ? a.holeOpen() : 0,
                    a != null ? a.beam() : 0, a != null ? a.beamReach() : 0,
                    a != null ? a.lift() : 0, a != null ? a.halo() : 0, strayed));
                DevAutoTest.shot(mc, String.format(Locale.ROOT, "110-ascension-%02d", n));
            }));
        }
        s.add(new DevAutoTest.Step("ascension checks", 2, () -> {
            // Sampling stops before the checks, so the second ascension below does not change
            // these values.
            watching = false;
            AscensionStages a = ascension(mc);
            PlayerForm f = Forms.get(mc.player.getId());
            Swarm sw = f != null ? f.swarm() : null;
            DevAutoTest.log(String.format(Locale.ROOT,
                "ascension: most lift %.2f, light %.2f, halo %.2f, dark %.2f; strayed %.3f; sky drawn %d frames",
                maxLift, maxBeam, maxHalo, maxDark, strayed, skyFrames()));
            // The lift must have reached at least 2.08 at some sample.
            if (maxLift < 2.08f) DevAutoTest.fail("the body did not rise into the light");
            // Each stage must have reached 0.9 at some point, which counts as having played almost
            // fully.
            if (maxBeam < 0.9f || maxHalo < 0.9f || maxDark < 0.9f) {
                DevAutoTest.fail("a part of the ascension did not play fully");
            }
            // strayed is the largest horizontal distance from the start point, so 0.05 blocks of
            // drift is the most allowed.
            if (strayed > 0.05f) DevAutoTest.fail("the player moved during the ascension");
            // the halo must stay above the head, at a steady height
            DevAutoTest.log(String.format(Locale.ROOT,
                "ascension halo above the head: %.2f to %.2f", haloGapMin, haloGapMax));
            // If the halo was never sampled above 0.9, haloGapMin stays at Float.MAX_VALUE and
            // haloGapMax at 0, so neither halo check fails; the maxHalo check above covers that
            // case.
            if (haloGapMin < 0.10f) DevAutoTest.fail("the halo went into the head");
            if (haloGapMax - haloGapMin > 0.08f) {
                DevAutoTest.fail("the halo did not stay at the same height above the head");
            }
            if (a != null && a.active()) DevAutoTest.fail("the ascension did not end");
            // the wings must be formed once the ascension is done
            if (sw == null || !sw.wingsActive()) DevAutoTest.fail("the wings were not formed after the ascension");
            // HeavenSky counts the frames in which it drew the ascension sky; zero means it was
            // never drawn.
            if (skyFrames() == 0) DevAutoTest.fail("the ascension's sky was never drawn");
        }));

        // a second ascension, filmed in first person looking up
        s.add(new DevAutoTest.Step("ascension again", 30, () -> {
            // The elytra are taken off and put back 30 ticks later so that a fresh ascension
            // starts.
            DevGame.command(mc, "item replace entity @s armor.chest with minecraft:air");
        }));
        s.add(new DevAutoTest.Step("ascension from below", 60, () -> {
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            // First person with pitch -65 looks steeply up. The screenshot is taken 140 ticks
            // later.
            mc.player.setXRot(-65f);
            DevGame.command(mc, "item replace entity @s armor.chest with minecraft:elytra");
        }));
        s.add(new DevAutoTest.Step("ascension from below shot", 140, () -> {
            DevAutoTest.shot(mc, "111-ascension-up");
        }));
        s.add(new DevAutoTest.Step("ascension over", 2, () -> {
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            // This restores the third-person camera and a slight upward pitch for the wing steps
            // that follow.
            mc.player.setXRot(-18f);
        }));
    }

    private static int skyFrames() {
        return HeavenSky.drawnFrames();
    }

    /**
     * Returns null when the player has no form. Callers check for null, or log zeros or -1
     * instead.
     */
    private static AscensionStages ascension(Minecraft mc) {
        PlayerForm f = Forms.get(mc.player.getId());
        return f != null ? f.ascension() : null;
    }

    /** Samples the ascension between screenshots while it is watched. */
    static void track(Minecraft mc) {
        // Package-visible so code outside this list can sample between the screenshot steps; it
        // does nothing unless an ascension is being watched.
        if (watching) watch(mc);
    }

    /**
     * Raises each maximum and the drift and, once the halo is near full, the halo-gap range. It
     * returns early, without updating the drift, when there is no ascension state.
     */
    private static void watch(Minecraft mc) {
        AscensionStages a = ascension(mc);
        if (a == null) return;
        maxLift = Math.max(maxLift, a.lift());
        maxBeam = Math.max(maxBeam, a.beam());
        maxHalo = Math.max(maxHalo, a.halo());
        maxDark = Math.max(maxDark, a.darkness());
        PlayerForm f = Forms.get(mc.player.getId());
        Swarm sw = f != null ? f.swarm() : null;
        // the highest head voxel that is not part of the wings
        if (a.halo() > 0.9f && sw != null) {
            float top = -Float.MAX_VALUE;
            // The loop stops at whichever is shorter, the swarm or the body's voxel count, so both
            // arrays stay in bounds.
            for (int i = 0; i < sw.size && i < f.body().count; i++) {
                // Only head-height body voxels (cy at least 1.55) that are neither wings nor
                // shared with the wings are used, so a raised wing tip cannot pass for the top of
                // the head.
                if (f.body().cy[i] >= 1.55f && !sw.wingLook(i) && sw.wingShare[i] <= 0) {
                    top = Math.max(top, sw.py[i]);
                }
            }
            float[] head = new float[3];
            f.headLag(head);
            // The halo height is taken as the lagged head height plus the lift plus 2.2, and the
            // gap is how far it sits above the highest head voxel. For example, a head at 1.6 with
            // a lift of 2.0 puts the halo at 5.8, and a top voxel at 5.5 gives a gap of 0.3.
            float gap = head[1] + a.lift() + 2.2f - top;
            haloGapMin = Math.min(haloGapMin, gap);
            haloGapMax = Math.max(haloGapMax, gap);
        }
        double dx = mc.player.getX() - startX;
        double dz = mc.player.getZ() - startZ;
        // Only horizontal drift from the start point is measured, since the body is meant to rise.
        strayed = Math.max(strayed, (float) Math.sqrt(dx * dx + dz * dz));
    }

    // -------------------- crash run --------------------

    /** Turns the player toward +x and launches it at the given speed. */
    private static void crashToward(Minecraft mc, double vx, double vy) {
        // Yaw -90 faces +x, the same way as the positive vx velocity, so the wall built 6 blocks
        // east is hit.
        mc.player.setYRot(-90f);
        // The velocity is set directly on the client player, replacing whatever the glide had
        // before.
        mc.player.setDeltaMovement(vx, vy, 0.0);
        DevAutoTest.log(String.format(Locale.ROOT,
            "wings crash: gliding %s, launched at %.1f b/s", mc.player.isFallFlying(),
            Math.sqrt(vx * vx + vy * vy) * 20.0));
    }

    /** After a crash, the body must have been broken apart by the hard landing. */
    private static void checkCrash(Minecraft mc, String what, float min) {
        PlayerForm f = Forms.get(mc.player.getId());
        // The drawn swarm is the one checked, matching what report and the glide watch inspect.
        Swarm sw = f != null ? f.drawSwarm() : null;
        boolean spread = sw != null && sw.impactActive();
        DevAutoTest.log(String.format(Locale.ROOT, "wings %s: hard landing in progress %s, spill level %.2f",
            what, spread, spread ? sw.spillLevel() : 0f));
        // The shared impact check gets this step's lower bound, 1.0 and a label, in addition to
        // the local check below.
        AutoTestChecks.checkImpact(mc, min, 1.0f, "wings " + what);
        // the body must have been broken apart by this landing
        if (!spread) {
            DevAutoTest.fail("the " + what + " with the elytra did not break the body apart");
        }
    }

    // -------------------- rocket tracking --------------------

    private static void report(Minecraft mc, String label) {
        PlayerForm f = Forms.get(mc.player.getId());
        // With no drawn swarm, the sample logs "no swarm" and leaves worstFar and worstBad
        // unchanged.
        Swarm sw = f != null ? f.drawSwarm() : null; // the one that displays
        if (sw == null) {
            DevAutoTest.log("wings " + label + ": no swarm");
            return;
        }
        int bad = 0, far = 0, wing = 0;
        double sum = 0, max = 0;
        for (int i = 0; i < sw.size; i++) {
            float x = sw.px[i], y = sw.py[i], z = sw.pz[i];
            if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)) {
                bad++;
                continue;
            }
            if (sw.wingLook(i)) wing++;
            // Distance from the swarm's point (0, 0.9, 0). Feathers are included, and voxels more
            // than 3 blocks away are counted separately.
            double dist = Math.sqrt(x * x + (y - 0.9) * (y - 0.9) + z * z);
            sum += dist;
            max = Math.max(max, dist);
            if (dist > 3.0) far++;
        }
        // The mean divides by the number of finite voxels only. If every voxel is non-finite, the
        // divisor is 1 and the sum is 0, so the mean is 0 while bad carries the failure.
        float mean = (float) (sum / Math.max(1, sw.size - bad));
        worstFar = Math.max(worstFar, mean);
        worstBad = Math.max(worstBad, bad);
        Vec3 v = mc.player.getDeltaMovement();
        DevAutoTest.log(String.format(Locale.ROOT,
            "wings %s: speed %.1f b/s, gliding %s, voxels %d (feathers %d), not finite %d, mean distance %.2f, max %.2f, beyond 3 blocks %d, projectiles parted %d",
            label, v.length() * 20.0, mc.player.isFallFlying(), sw.size, wing, bad, mean, max, far,
            f.projectilesInReach()));
    }
}
