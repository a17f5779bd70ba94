/*
 * Measures frame time with the player's form as a human, as a naked swarm and as an armored swarm,
 * each swarm also drawn twice. Each bench step stops the previous measurement, logs it and starts
 * the next, so a measurement spans one step's ticks. Between benches it puts on four armor pieces
 * by command and checks that the form gained armor voxels, hidden skin pixels and a glint. Frame
 * settings are restored before screenshots of the armored human, of the form toggled back, and of
 * the helmet removed. The naked voxel count is kept in a static field so it can be logged against
 * the armored count.
 */
package fr.jallarex.client.dev;

import fr.jallarex.client.KeyBindings;
import fr.jallarex.client.form.Forms;
import fr.jallarex.client.form.PlayerForm;

import java.util.List;

import net.minecraft.client.Minecraft;

/** Worn armor on the player's form: benches with and without armor and shots of the looks. */
final class ArmorSteps {

    private ArmorSteps() {
    }

    /** How long each bench step runs, in ticks. */
    private static final int BENCH_TICKS = 100;

    /**
     * Voxel count of the naked swarm, 0 without a form, logged next to the armored count.
     */
    private static int nakedVoxels;

    /**
     * Item ids with components, matched by index to the slots head, chest, legs and feet. The
     * enchantment is there for the glint check.
     */
    private static final String[] ARMOR = {
            "diamond_helmet[minecraft:enchantments={\"minecraft:protection\":1}]",
            "iron_chestplate[minecraft:trim={pattern:\"minecraft:coast\",material:\"minecraft:gold\"}]",
            "leather_leggings[minecraft:dyed_color=11546150]", // 0xb02e26, a red
            "golden_boots"
    };

    static List<DevAutoTest.Step> steps(Minecraft mc) {
        return List.of(
                new DevAutoTest.Step("bench setup", 20, () -> {
                    // Vsync off and a raised frame cap, so the benches are not bound by frame pacing.
                    mc.options.enableVsync().set(false);
                    // These settings stay until the bench end step sets vsync on and the cap to
                    // 120.
                    mc.options.framerateLimit().set(260);
                    // Look slightly down.
                    mc.player.setXRot(10.0f);
                }),
                new DevAutoTest.Step("bench human", BENCH_TICKS, () -> FramePerf.start(1)),
                new DevAutoTest.Step("bench human end", 60, () -> {
                    // Toggling the form here makes the next bench measure the swarm.
                    DevAutoTest.log("bench, human: " + FramePerf.stop());
                    DevAutoTest.press(KeyBindings.TOGGLE_FORM);
                }),
                new DevAutoTest.Step("bench naked swarm", BENCH_TICKS, () -> {
                    // Read before the armor goes on, so it is the naked body.
                    nakedVoxels = AutoTestChecks.bodyCount(mc);
                    FramePerf.start(1);
                }),
                // Measured again with the swarm drawn twice.
                new DevAutoTest.Step("bench naked swarm x2", BENCH_TICKS, () -> {
                    DevAutoTest.log("bench, naked swarm: " + FramePerf.stop());
                    FramePerf.start(2);
                }),
                new DevAutoTest.Step("armor on", 2, () -> {
                    DevAutoTest.log("bench, naked swarm drawn twice: " + FramePerf.stop());
                    String[] slots = {"head", "chest", "legs", "feet"};
                    for (int i = 0; i < slots.length; i++) {
                        // The first command is "item replace entity @s armor.head with minecraft:"
                        // followed by the first ARMOR entry.
                        DevGame.command(mc, "item replace entity @s armor." + slots[i] + " with minecraft:" + ARMOR[i]);
                    }
                }),
                new DevAutoTest.Step("armor arriving", 25, () -> DevAutoTest.shot(mc, "50a-armor-on-swarm")),
                new DevAutoTest.Step("bench armored swarm", BENCH_TICKS, () -> {
                    DevAutoTest.shot(mc, "50b-armor-on-swarm");
                    // The form may be absent, and then no voxel is counted and the hidden pixels
                    // log as -1.
                    PlayerForm form = Forms.get(mc.player.getId());
                    int armored = AutoTestChecks.bodyCount(mc);
                    int armorVoxels = 0;
                    if (form != null) {
                        for (int k = 0; k < form.body().count; k++) {
                            // A voxel with a material other than 0 counts as armor.
                            if (form.body().material[k] != 0) armorVoxels++;
                        }
                    }
                    DevAutoTest.log("armor: naked " + nakedVoxels + " voxels, armored " + armored
                            + " of which " + armorVoxels + " armor (" + (form != null ? form.body().hiddenByArmor : -1)
                            + " pixels hidden under the armor)");
                    if (armorVoxels == 0) DevAutoTest.fail("the armor has no voxels");
                    // A null form fails this check and the glint check too.
                    if (form == null || form.body().hiddenByArmor <= 0)
                        DevAutoTest.fail("no skin pixel hidden under the armor");
                    if (form == null || !form.body().anyGlint)
                        DevAutoTest.fail("the enchanted helmet has no glint");
                    FramePerf.start(1);
                }),
                new DevAutoTest.Step("bench armored swarm x2", BENCH_TICKS, () -> {
                    // Each bench stops the last measurement before it starts its own.
                    DevAutoTest.log("bench, armored swarm: " + FramePerf.stop());
                    FramePerf.start(2); // armored swarm drawn twice
                }),
                new DevAutoTest.Step("bench end", 40, () -> {
                    DevAutoTest.log("bench, armored swarm drawn twice: " + FramePerf.stop());
                    mc.options.enableVsync().set(true);
                    mc.options.framerateLimit().set(120);
                    // The form goes back to human for the armored human shot, then is toggled
                    // again to show the wave.
                    DevAutoTest.press(KeyBindings.TOGGLE_FORM);
                }),
                new DevAutoTest.Step("armored human", 2, () -> DevAutoTest.shot(mc, "52-armor-human")),
                new DevAutoTest.Step("armored activation", 7, () -> DevAutoTest.press(KeyBindings.TOGGLE_FORM)),
                new DevAutoTest.Step("armored wave", 25, () -> DevAutoTest.shot(mc, "53-armor-wave")),
                new DevAutoTest.Step("armored swarm", 5, () -> DevAutoTest.shot(mc, "54-armor-swarm")),
                new DevAutoTest.Step("helmet off", 3, () -> DevGame.command(mc, "item replace entity @s armor.head with minecraft:air")),
                new DevAutoTest.Step("helmet leaving", 20, () -> DevAutoTest.shot(mc, "55a-helmet-off")),
                new DevAutoTest.Step("helmet gone", 2, () -> DevAutoTest.shot(mc, "55b-helmet-off"))
        );
    }
}
