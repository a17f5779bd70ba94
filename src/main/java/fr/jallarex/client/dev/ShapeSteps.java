/*
 * Builds three ordered lists of scripted client steps for DevAutoTest: disguising as a block in a
 * hollow log column, changing into a cow and then a chicken, and a trapdoor disguise with held
 * items. Each step's action runs commands through DevGame, presses keys, takes screenshots, or
 * reads the player's PlayerForm from Forms and reports mismatches with DevAutoTest.fail. Steps
 * depend on the state earlier steps leave behind: relative "~" coordinates follow earlier
 * teleports, and mobs releases the crouch key that trunk holds down. lowSun and checkShadow keep
 * static state between calls: a saved look, and the shadow-pass counter from the previous check.
 */
package fr.jallarex.client.dev;

import fr.jallarex.client.KeyBindings;
import fr.jallarex.client.dev.DevAutoTest.Step;
import fr.jallarex.client.form.Forms;
import fr.jallarex.client.form.PlayerForm;
import fr.jallarex.client.render.ShadowPass;
import fr.jallarex.power.PowerHitbox;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

/** Test steps for block shapes and changing shape. */
final class ShapeSteps {
    /**
     * Only static step builders; no instances are made.
     */
    private ShapeSteps() {}

    /**
     * The player crouches in front of a log column, is teleported into a one-block gap in it,
     * disguises, and must end up as a solid block centered in that cell with no shadow. It then
     * goes back to the cube shape.
     */
    static java.util.List<DevAutoTest.Step> trunk(Minecraft mc) {
        return java.util.List.of(
                new DevAutoTest.Step("trunk", 10, () -> {
                    // Yaw -90 faces +X, toward the column the next commands build two blocks away;
                    // pitch 15 tilts the view slightly down.
                    mc.player.setYRot(-90);
                    mc.player.setXRot(15);
                    // Logs from one to five blocks above the feet, at x+2.
                    DevGame.command(mc, "fill ~2 ~1 ~ ~2 ~5 ~ minecraft:oak_log");
                    // Clears the feet-level cell of that column, which leaves the hollow.
                    DevGame.command(mc, "fill ~2 ~ ~ ~2 ~ ~ minecraft:air");
                    // A log under the hollow, so the gap is closed above and below.
                    DevGame.command(mc, "fill ~2 ~-1 ~ ~2 ~-1 ~ minecraft:oak_log");
                    DevGame.command(mc, "item replace entity @s weapon.mainhand with minecraft:oak_log");
                }),
                new DevAutoTest.Step("cube in front of the trunk", 15, () -> mc.options.keyShift.setDown(true)),
                // into the hollow left in the trunk
                new DevAutoTest.Step("into the hollow", 15,
                        () -> DevGame.command(mc, "tp @s ~2 ~ ~ -60 20")),
                new DevAutoTest.Step("disguise", 6, () -> DevAutoTest.press(KeyBindings.DISGUISE)),
                new DevAutoTest.Step("block wave", 9, () -> DevAutoTest.shot(mc, "21-block-wave")),
                new DevAutoTest.Step("block voxels", 6, () -> DevAutoTest.shot(mc, "22a-block-voxels")),
                new DevAutoTest.Step("solidification", 9,
                        () -> DevAutoTest.shot(mc, "22b-block-solidification")),
                new DevAutoTest.Step("solid block", 2, () -> {
                    // The screenshot comes before the checks, so a frame exists even when a check
                    // fails.
                    DevAutoTest.shot(mc, "23-block-solid");
                    PlayerForm form = Forms.get(mc.player.getId());
                    // With no form for the player, solid is false and the failure below is
                    // reported.
                    boolean solid = form != null && form.isSolidBlock();
                    // Disguise state and position are added to the log only when a disguise
                    // exists; otherwise nothing is appended.
                    DevAutoTest.log("solid block: " + solid + (form != null && form.disguise() != null
                            ? ", " + form.disguise().state() + " at " + form.disguise().pos().toShortString() : ""));
                    DevAutoTest.log(String.format("position %.3f %.3f %.3f",
                            mc.player.getX(), mc.player.getY(), mc.player.getZ()));
                    if (!solid) DevAutoTest.fail("the disguise did not become a solid block");
                    // A solid block disguise must cast no shadow, so the expected radius is 0.
                    checkShadow(form, 0.0f, "disguised as a block");
                    AutoTestChecks.checkHeight(mc, 1.0f, "disguised");
                    // Mth.frac keeps the fractional part as x - floor(x), so both X 10.5 and X
                    // -9.5 give 0.5 and pass, while 10.49 is 0.01 off and fails the 0.001
                    // tolerance.
                    if (Math.abs(Mth.frac(mc.player.getX()) - 0.5) > 0.001
                            || Math.abs(Mth.frac(mc.player.getZ()) - 0.5) > 0.001) {
                        DevAutoTest.fail("the disguised player is not at the center of its cell");
                    }
                }),
                // first-person view
                new DevAutoTest.Step("block in first-person", 10,
                        () -> mc.options.setCameraType(CameraType.FIRST_PERSON)),
                new DevAutoTest.Step("block frame", 2, () -> DevAutoTest.shot(mc, "24-block-first-person")),
                new DevAutoTest.Step("block in F5", 10, () -> {
                    // Third-person view from behind with a shallow pitch for the next shot.
                    mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
                    mc.player.setXRot(5);
                }),
                // back to the cube: the block comes apart
                new DevAutoTest.Step("back to cube", 4, () -> DevAutoTest.press(KeyBindings.DISGUISE)),
                new DevAutoTest.Step("block coming apart", 20, () -> DevAutoTest.shot(mc, "25-block-back")),
                new DevAutoTest.Step("cube again", 2, () -> {
                    DevAutoTest.shot(mc, "26-block-cube");
                    // After the shape has come apart, the hitbox height must be back to the cube's
                    // size.
                    AutoTestChecks.checkHeight(mc, PowerHitbox.CUBE_SIZE, "back to cube");
                }));
    }

    /**
     * Moves twelve blocks away and stands up, which releases the crouch trunk left held. It
     * becomes a cow and then a chicken by using on each summoned mob. Each mob is then sent deep
     * under the ground, so the shots show only the player's form. The sequence ends by toggling
     * back to the swarm, with shadow shots under a low sun when a shader pack is active.
     */
    static List<Step> mobs(Minecraft mc) {
        return List.of(
                // to an open spot
                new Step("to an open spot", 10,
                        () -> DevGame.command(mc, "tp @s ~-12 ~ ~-12 -90 20")),
                // standing up again
                new Step("standing up", 25, () -> mc.options.keyShift.setDown(false)),
                // a cow to transform into
                new Step("cow", 25, () -> {
                    // Yaw -90 faces +X, where the cow is summoned, and the pitch aims the
                    // crosshair down at it.
                    mc.player.setYRot(-90);
                    mc.player.setXRot(25);
                    // Emptying the main hand leaves the use key free to act on the cow instead of
                    // placing the oak log from trunk.
                    DevGame.command(mc, "item replace entity @s weapon.mainhand with minecraft:air");
                    // NoAI keeps the cow where it is placed, facing the same way, so the next
                    // step's click still targets it.
                    DevGame.command(mc, "summon minecraft:cow ~2.5 ~ ~ {NoAI:1b,Rotation:[-90f,0f]}");
                }),
                new Step("click on the cow", 2, () -> {
                    // Logs what the crosshair hits at the moment of the click, which helps explain
                    // a failure in a later step.
                    DevAutoTest.log("target: " + mc.hitResult);
                    DevAutoTest.press(mc.options.keyUse);
                }),
                // far under the ground
                new Step("cow removed", 4,
                        () -> DevGame.command(mc, "tp @e[type=minecraft:cow] ~ -300 ~")),
                new Step("flight to the cow", 12, () -> DevAutoTest.shot(mc, "27-mob-flight")),
                new Step("pinning", 16, () -> DevAutoTest.shot(mc, "28-mob-pinning")),
                new Step("cow", 2, () -> {
                    DevAutoTest.shot(mc, "29-mob-cow");
                    PlayerForm form = Forms.get(mc.player.getId());
                    // The same check covers a missing form and a form that did not reach the solid
                    // mob state.
                    if (form == null || !form.isMobSolid()) DevAutoTest.fail("the player did not become a cow");
                    // The cow form's shadow radius is expected to be 0.7, within checkShadow's
                    // 0.02 tolerance.
                    checkShadow(form, 0.7f, "as a cow");
                    AutoTestChecks.checkHeight(mc, 1.4f, "as a cow");
                    // Pose and eye height are only logged; the height check above is the one that
                    // can fail.
                    DevAutoTest.log("pose: " + mc.player.getPose() + ", eyes " + mc.player.getEyeHeight());
                }),
                // the cow's shadow under a low sun
                new Step("cow low sun", 20, () -> lowSun(mc, true)),
                new Step("cow shadow", 2, () -> {
                    // Both the shot and lowSun depend on a shader pack; without one this step does
                    // nothing visible.
                    if (ShadowPass.packInUse()) DevAutoTest.shot(mc, "29b-mob-cow-shadow");
                    lowSun(mc, false);
                }),
                // walking as a cow
                new Step("cow walking", 10, () -> mc.options.keyUp.setDown(true)),
                new Step("cow steps", 2, () -> {
                    // keyUp was held down by the previous step, so the shot shows the cow walking;
                    // releasing it afterwards stops the walk before the camera changes.
                    DevAutoTest.shot(mc, "30-cow-walk");
                    mc.options.keyUp.setDown(false);
                }),
                // first-person view at the cow's eye height
                new Step("cow in first-person", 15, () -> {
                    // hideGui is called with false here and with true again in the chicken step.
                    mc.options.setCameraType(CameraType.FIRST_PERSON);
                    DevGame.hideGui(mc, false);
                    mc.player.setXRot(10);
                }),
                new Step("cow eyes", 2, () -> {
                    DevAutoTest.shot(mc, "31-cow-first-person");
                    // The camera's Y minus the feet's Y gives the eye height the first-person view
                    // uses as a cow.
                    DevAutoTest.log(String.format("camera %.2f above the feet",
                            DevGame.cameraPosition(mc).y - mc.player.getY()));
                }),
                // then to a chicken
                new Step("chicken", 25, () -> {
                    // Back to the third-person view for the chicken, which is summoned two blocks
                    // ahead, closer than the cow.
                    mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
                    DevGame.hideGui(mc, true);
                    mc.player.setXRot(30);
                    DevGame.command(mc, "summon minecraft:chicken ~2 ~ ~ {NoAI:1b,Rotation:[-90f,0f]}");
                }),
                new Step("click on the chicken", 2, () -> {
                    DevAutoTest.log("target: " + mc.hitResult);
                    DevAutoTest.press(mc.options.keyUse);
                }),
                new Step("chicken removed", 8,
                        () -> DevGame.command(mc, "tp @e[type=minecraft:chicken] ~ -300 ~")),
                new Step("cow coming apart", 10, () -> DevAutoTest.shot(mc, "32-cow-to-chicken")),
                new Step("to the chicken", 26, () -> DevAutoTest.shot(mc, "33-to-chicken")),
                new Step("chicken", 2, () -> {
                    DevAutoTest.shot(mc, "34-chicken");
                    PlayerForm form = Forms.get(mc.player.getId());
                    if (form == null || !form.isMobSolid()) DevAutoTest.fail("the player did not become a chicken");
                    // The chicken form's height is expected to be 0.7 blocks.
                    AutoTestChecks.checkHeight(mc, 0.7f, "as a chicken");
                }),
                new Step("back to swarm", 10, () -> DevAutoTest.press(KeyBindings.TOGGLE_FORM)),
                new Step("chicken coming apart", 25, () -> DevAutoTest.shot(mc, "35-chicken-back")),
                new Step("swarm again", 2, () -> {
                    DevAutoTest.shot(mc, "36-swarm");
                    // The swarm's height is expected to be 1.8 blocks, and no pose may remain
                    // forced from the mob form.
                    AutoTestChecks.checkHeight(mc, 1.8f, "back to swarm");
                    if (PowerHitbox.forcedPose(mc.player) != null)
                        DevAutoTest.fail("pose still forced after the mob");
                }),
                // the swarm's shadow under a low sun
                new Step("swarm low sun", 20, () -> lowSun(mc, true)),
                new Step("swarm shadow", 2, () -> {
                    if (ShadowPass.packInUse()) DevAutoTest.shot(mc, "36b-swarm-shadow");
                    lowSun(mc, false);
                }));
    }

    /** The look saved before the low sun, restored afterwards. */
    private static float[] lookBefore;

    /**
     * ShadowPass.standIns() value read at the previous checkShadow call; it starts at 0, so the
     * first check counts everything since that counter began.
     */
    private static int lastStandIns;

    /**
     * Sets a low sun and looks toward it, or restores noon and the saved look.
     * No-op without a shader pack.
     */
    private static void lowSun(Minecraft mc, boolean low) {
        // Without a shader pack the time and the look are left unchanged.
        if (!ShadowPass.packInUse()) return;
        DevGame.command(mc, low ? "time set 11500" : "time set noon");
        if (low) {
            // Saves yaw and pitch before turning. A second low call before a restore overwrites
            // them with the low-sun look.
            lookBefore = new float[] {mc.player.getYRot(), mc.player.getXRot()};
            // Turns in place to yaw 180, pitch 35 without moving.
            DevGame.command(mc, "tp @s ~ ~ ~ 180 35");
        } else if (lookBefore != null) {
            // Locale.ROOT keeps a dot as the decimal mark, so yaw -60 becomes "-60.0" and not
            // "-60,0", which the command could not parse.
            DevGame.command(mc, String.format(Locale.ROOT, "tp @s ~ ~ ~ %.1f %.1f", lookBefore[0], lookBefore[1]));
            // Cleared so a restore without an earlier low call leaves the look alone.
            lookBefore = null;
        }
    }

    /**
     * Checks that items held in both hands are drawn as part of the swarm. It then disguises as
     * the trapdoor in the main hand, goes back, and empties the hand before toggling to the human
     * form.
     */
    static List<Step> trapdoor(Minecraft mc) {
        return List.of(
                // items in both hands
                new Step("trapdoor in hand", 10, () -> {
                    mc.player.setXRot(35);
                    // A trapdoor in the main hand and a torch in the off hand, so both hands show
                    // an item.
                    DevGame.command(mc, "item replace entity @s weapon.mainhand with minecraft:oak_trapdoor");
                    DevGame.command(mc, "item replace entity @s weapon.offhand with minecraft:torch");
                }),
                new Step("held items", 3, () -> mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT)),
                new Step("held items seen", 2, () -> {
                    DevAutoTest.shot(mc, "42z-held-items");
                    // The front view is only for the shot; the camera returns behind the player
                    // before the check.
                    mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
                    PlayerForm form = Forms.get(mc.player.getId());
                    boolean shown = form != null && form.showsHeldItems();
                    DevAutoTest.log("held items shown as a swarm: " + shown);
                    // The torch is removed only after the check, so the check sees both hands
                    // filled.
                    if (!shown) DevAutoTest.fail("the items in hands are not drawn as a swarm");
                    // the torch
                    DevGame.command(mc, "item replace entity @s weapon.offhand with minecraft:air");
                }),
                new Step("trapdoor disguise", 4, () -> DevAutoTest.press(KeyBindings.DISGUISE)),
                new Step("trapdoor wave", 5, () -> DevAutoTest.shot(mc, "43-trapdoor-wave")),
                new Step("trapdoor flight", 6, () -> DevAutoTest.shot(mc, "44-trapdoor-flight")),
                new Step("trapdoor voxels", 9, () -> DevAutoTest.shot(mc, "45-trapdoor-voxels")),
                new Step("trapdoor solidification", 9,
                        () -> DevAutoTest.shot(mc, "46-trapdoor-solidification")),
                new Step("trapdoor solid", 2, () -> {
                    DevAutoTest.shot(mc, "47-trapdoor-solid");
                    PlayerForm form = Forms.get(mc.player.getId());
                    if (form == null || !form.isSolidBlock())
                        DevAutoTest.fail("the trapdoor disguise did not become a solid block");
                    // As with the full block, a solid trapdoor disguise must cast no shadow.
                    checkShadow(form, 0.0f, "disguised as a trapdoor");
                }),
                // back, then to the human again
                new Step("trapdoor back", 6, () -> DevAutoTest.press(KeyBindings.DISGUISE)),
                new Step("trapdoor peeling off", 8, () -> DevAutoTest.shot(mc, "48-trapdoor-back")),
                new Step("trapdoor gone", 30, () -> DevAutoTest.shot(mc, "49-trapdoor-back")),
                new Step("human", 40, () -> {
                    // empty the main hand
                    DevGame.command(mc, "item replace entity @s weapon.mainhand with minecraft:air");
                    // The hand is emptied first, so the human form is shown without the trapdoor
                    // held.
                    DevAutoTest.press(KeyBindings.TOGGLE_FORM);
                }),
                new Step("human again", 2, () -> DevAutoTest.shot(mc, "37-human")));
    }

    /**
     * Checks the player's shadow radius and, with a shader pack, that the
     * shadow map drew stand-ins for the player since the last check.
     */
    private static void checkShadow(PlayerForm form, float expected, String as) {
        // Without a form the radius defaults to 0.5, so a check expecting 0 fails by 0.5.
        float radius = form != null ? form.shadowRadius(0.5f) : 0.5f;
        DevAutoTest.log(String.format(Locale.ROOT, "shadow %s: %.2f (expected %.2f)", as, radius, expected));
        // Tolerance of 0.02: for an expected 0.7, a radius of 0.69 passes and 0.73 fails.
        if (Math.abs(radius - expected) > 0.02f) {
            DevAutoTest.fail("the player's shadow " + as + " is not the right one");
        }
        // The counter is read and stored even without a shader pack, so later checks count only
        // from this call. For example, a counter of 120 after 95 at the last check gives 25.
        int standIns = ShadowPass.standIns() - lastStandIns;
        lastStandIns = ShadowPass.standIns();
        if (ShadowPass.packInUse()) {
            DevAutoTest.log("shadow map " + as + ": " + standIns + " stand-ins drawn since the last check");
            // Zero draws since the previous check means the shadow map did not render anything for
            // the player's current form.
            if (standIns == 0) DevAutoTest.fail("the shader pack's shadow map never drew what stands in for the player " + as);
        }
    }
}
