/*
 * Builds the ordered list of fall test steps for the auto-test runner: landings from several
 * heights filmed through LandingWatch and checked with AutoTestChecks, a first-person transfer,
 * then fall-damage cases read from server health. Steps share client state, since a camera type,
 * HUD state, pitch, game mode or gamerule set by one step stays in force for the steps after it,
 * so their order matters. The first-person block is undone by "back to F5", and the survival block
 * is undone by the final step, which returns to creative with regeneration on.
 */
package fr.jallarex.client.dev;

import fr.jallarex.client.KeyBindings;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;

/**
 * The fall scenarios: filmed and checked landings, a first-person transfer, and the fall-damage
 * cases that follow them.
 */
final class FallSteps {

    private FallSteps() {
    }

    /**
     * Each step pairs a name and a number with an action; the steps run in list order.
     */
    static List<DevAutoTest.Step> steps(Minecraft mc) {
        return List.of(
                new DevAutoTest.Step("harmless fall", 40, () -> LandingWatch.watchLanding(mc, "2.5")),
                new DevAutoTest.Step("after the harmless fall", 2,
                        () -> AutoTestChecks.checkImpact(mc, -1.0F, -1.0F, "harmless fall")),
                new DevAutoTest.Step("light fall", 50,
                        () -> LandingWatch.watchLanding(mc, "5", 4, "38-fall-light", 12, "39-fall-light-rebound")),
                new DevAutoTest.Step("after the light fall", 2,
                        () -> AutoTestChecks.checkImpact(mc, 0.05F, 0.2F, "light fall")),

                new DevAutoTest.Step("hard fall", 90, () -> LandingWatch.watchLanding(mc, "30",
                        3, "40-fall-hard",
                        8, "41-fall-hard-flat",
                        18, "42-fall-hard-rebound",
                        30, "42b-fall-hard-back")),
                new DevAutoTest.Step("after the hard fall", 2,
                        () -> AutoTestChecks.checkImpact(mc, 0.99F, 1.0F, "hard fall")),

                // Same fall, walking forward from just before the landing until after it.
                new DevAutoTest.Step("fall then walk", 100, () -> LandingWatch.watchLanding(mc, "30",
                        2, (Runnable) () -> mc.options.keyUp.setDown(true),
                        8, "42c-fall-walk",
                        16, "42d-fall-walk",
                        24, "42e-fall-walk",
                        26, (Runnable) () -> mc.options.keyUp.setDown(false))),

                // The hard fall again, seen in first person with the HUD shown.
                new DevAutoTest.Step("first-person fall", 100, () -> {
                    // First person, HUD visible and a steep downward pitch last through the
                    // transfer steps, until "back to F5" undoes all three.
                    mc.options.setCameraType(CameraType.FIRST_PERSON);
                    DevGame.hideGui(mc, false);
                    mc.player.setXRot(55.0F);
                    LandingWatch.watchLanding(mc, "30", 3, "42f-fall-first-person",
                            8, "42g-fall-first-person",
                            18, "42h-fall-first-person",
                            30, "42i-fall-first-person");
                }),
                // A transfer from first person: the first press aims, the second sends.
                new DevAutoTest.Step("first-person transfer aim", 4, () -> {
                    // Brings the pitch near level before the first transfer press, down from the
                    // 55 set for the fall.
                    mc.player.setXRot(8.0F);
                    DevAutoTest.press(KeyBindings.TRANSFER);
                }),
                new DevAutoTest.Step("first-person ghost", 2,
                        () -> DevAutoTest.shot(mc, "42j0-transfer-ghost")),
                new DevAutoTest.Step("first-person transfer go", 5,
                        () -> DevAutoTest.press(KeyBindings.TRANSFER)),
                new DevAutoTest.Step("first-person transfer leaving", 10,
                        () -> DevAutoTest.shot(mc, "42j-transfer-first-person")),
                new DevAutoTest.Step("first-person transfer flock", 6,
                        () -> DevAutoTest.shot(mc, "42k0-transfer-first-person")),
                new DevAutoTest.Step("first-person transfer flock mid-way", 25,
                        () -> DevAutoTest.shot(mc, "42k1-transfer-first-person")),
                new DevAutoTest.Step("first-person transfer flight", 10,
                        () -> DevAutoTest.shot(mc, "42k-transfer-first-person")),
                new DevAutoTest.Step("first-person transfer arrived", 2,
                        () -> DevAutoTest.shot(mc, "42l-transfer-first-person")),
                new DevAutoTest.Step("back to F5", 10, () -> {
                    // Restores third-person-back and the hidden HUD, which the later survival
                    // falls are filmed with.
                    mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
                    DevGame.hideGui(mc, true);
                    mc.player.setXRot(30.0F);
                }),

                // Survival, so the fall hurts; natural regeneration off so the health read is the fall's.
                new DevAutoTest.Step("survival", 10, () -> {
                    // Must come before the survival falls below, or they would not hurt and the
                    // health checks would fail.
                    DevGame.gameRule(mc, "naturalRegeneration", false);
                    DevGame.command(mc, "gamemode survival");
                }),
                new DevAutoTest.Step("cushioned fall", 30, () -> LandingWatch.watchLanding(mc, "10")),
                new DevAutoTest.Step("after the cushioned fall", 2, () -> {
                    float health = AutoTestChecks.serverHealth(mc);
                    DevAutoTest.log(String.format(
                            "cushioned fall: health %.1f (expected 17, 14 without the power)", health));
                    // A tolerance of 0.5 accepts readings from 16.5 to 17.5. The 14 quoted in the
                    // log message would fail.
                    if (Math.abs(health - 17.0F) > 0.5F)
                        DevAutoTest.fail("the fall was not cushioned");
                    // Heals the player back up so the pillar and lethal falls start from a known
                    // health.
                    DevGame.command(mc, "effect give @s minecraft:instant_health 1 5");
                }),

                // A three-block stone pillar 12 blocks east in a cleared area, the player teleported on top.
                new DevAutoTest.Step("pillar", 10, () -> {
                    // The pillar stands 12 blocks east of the player's block. For example, a
                    // player at 100, 64, -20 gives x = 112.
                    int x = mc.player.getBlockX() + 12;
                    int y = mc.player.getBlockY();
                    int z = mc.player.getBlockZ();
                    // Clears a box of air 9 wide, 7 tall and 9 deep around the pillar column, from
                    // the player's height up. In the example that is x 108..116, y 64..70, z
                    // -24..-16, so no terrain touches the pillar.
                    DevGame.command(mc, String.format("fill %d %d %d %d %d %d minecraft:air",
                            x - 4, y, z - 4, x + 4, y + 6, z + 4));
                    // Fills the column from y to y + 2 with stone, which is three blocks, here
                    // 112, 64..66, -20.
                    DevGame.command(mc, String.format("fill %d %d %d %d %d %d minecraft:stone",
                            x, y, z, x, y + 2, z));
                    // Teleports to the centre of the pillar top, here 112.5 67 -19.5. Locale.ROOT
                    // keeps the decimal separator a dot, as the command needs.
                    DevGame.command(mc, String.format(Locale.ROOT, "tp @s %.1f %d %.1f",
                            x + 0.5, y + 3, z + 0.5));
                }),
                new DevAutoTest.Step("fall on the pillar", 50, () -> {
                    // Only this fall calls watchGround first; the following step checks
                    // floatingVoxels and lowestVoxel.
                    LandingWatch.watchGround();
                    LandingWatch.watchLanding(mc, "30", 3, "42m-fall-pillar",
                            8, "42n-fall-pillar", 14, "42o-fall-pillar");
                }),
                // No voxel may rest on air past the pillar's edge, and some must fall off it.
                new DevAutoTest.Step("after the fall on the pillar", 2, () -> {
                    int floating = LandingWatch.floatingVoxels();
                    float lowest = LandingWatch.lowestVoxel();
                    DevAutoTest.log(String.format(
                            "fall on the pillar: at most %d voxels resting on air, the lowest went %.2f blocks below the feet",
                            floating, lowest));
                    // Any count above zero fails, so even one voxel resting on air past the edge
                    // is a failure.
                    if (floating > 0)
                        DevAutoTest.fail("voxels of the hard landing rested on air past the pillar's edge");
                    // The lowest value is logged as blocks below the feet, so it must reach -1 or
                    // lower. For example, -1.5 passes and -0.8 fails.
                    if (lowest > -1.0F)
                        DevAutoTest.fail("no voxel of the hard landing fell off the pillar");
                }),

                new DevAutoTest.Step("lethal fall", 70, () -> LandingWatch.watchLanding(mc, "60")),
                new DevAutoTest.Step("after the lethal fall", 2, () -> {
                    float health = AutoTestChecks.serverHealth(mc);
                    DevAutoTest.log(String.format(
                            "lethal fall: health %.1f (expected 1, half a heart)", health));
                    // The tolerance is much tighter here (0.01) than for the cushioned fall, so
                    // the health must come out at essentially 1.
                    if (Math.abs(health - 1.0F) > 0.01F)
                        DevAutoTest.fail("the lethal fall did not leave half a heart");
                    // Undoes the survival block: back to creative, regeneration on again, then a
                    // heal so that whatever runs next starts at full health.
                    DevGame.command(mc, "gamemode creative");
                    DevGame.gameRule(mc, "naturalRegeneration", true);
                    DevGame.command(mc, "effect give @s minecraft:instant_health 1 5");
                })
        );
    }
}
