/*
 * Drives a scripted in-game check of smothering mobs with the swarm power and of the mob forms it
 * teaches, for the DevAutoTest runner. steps() returns an ordered list of DevAutoTest.Step
 * objects, each with a label, a number (the husk log reads 80 as ticks) and an action; grab() and
 * learnedForms() supply sub-sequences that are spliced in. The static fields carry state from one
 * step to later ones. track() must be called every client tick, and it works only while the "cow
 * choking" step has set watching; "cow dead" then reads what it recorded. Server-side facts are
 * read by submitting work to the singleplayer server and joining on it.
 */
package fr.jallarex.client.dev;

import fr.jallarex.client.KeyBindings;
import fr.jallarex.client.ability.ClientAbilities;
import fr.jallarex.client.form.Forms;
import fr.jallarex.client.gui.FormsButton;
import fr.jallarex.client.gui.FormsScreen;
import fr.jallarex.client.power.LocalPower;
import fr.jallarex.power.PowerHitbox;
import fr.jallarex.power.SwarmSmother;
import fr.jallarex.server.SkillProgress;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.phys.Vec3;

final class SmotherSteps {
    private static final String COW = "minecraft:cow";
    private static final String HUSK = "minecraft:husk";
    
    /**
     * Position taken in the first step, before the 200-block teleport; the "stood up from the
     * husk" step teleports back to it.
     */
    private static Vec3 start;
    /**
     * Entity id of the mob picked by the latest grab(). The cow's id is overwritten by the husk's,
     * and checkGrip, health and targets all read whichever id is current.
     */
    private static int targetId;
    /**
     * Server-side cow health when the swarm has wrapped it; track compares it with the health at
     * tick 70.
     */
    private static float cowHealth;
    /**
     * Client player health just before the husk is held; the husk must not lower it.
     */
    private static float playerHealth;
    /**
     * Largest smotherSqueeze seen by track during the choke; reset in "cow wrapped" and required
     * to reach 0.9.
     */
    private static float maxSqueeze;
    /**
     * Value of ticks when the cow's health first reads 0 or less; -1 means it has not died yet.
     */
    private static int cowDeadAt;
    /**
     * Number of track calls since "cow smothered" reset it, so the 52 and 70 marks count from the
     * start of the choke.
     */
    private static int ticks;
    /**
     * Gate for track; true only through the "cow choking" step.
     */
    private static boolean watching;

    private SmotherSteps() {
    }

    static List<DevAutoTest.Step> steps(Minecraft mc) {
        var steps = new ArrayList<DevAutoTest.Step>();
        // Clears the main hand, then moves 200 blocks along +z with yaw -90 and pitch 0, so the
        // test runs on fresh ground.
        steps.add(new DevAutoTest.Step("smother", 40, () -> {
            start = mc.player.position();
            DevGame.command(mc, "item replace entity @s weapon.mainhand with minecraft:air");
            DevGame.command(mc, "tp @s ~ ~ ~200 -90 0");
        }));
        steps.add(new DevAutoTest.Step("survival for smothering", 5, () -> {
            // Releases sneak, then switches to survival on easy so that damage is dealt both ways;
            // instant_health at amplifier 5 tops the player up first.
            mc.options.keyShift.setDown(false);
            DevGame.command(mc, "gamemode survival");
            DevGame.command(mc, "difficulty easy");
            DevGame.command(mc, "effect give @s minecraft:instant_health 1 5");
        }));
        steps.add(new DevAutoTest.Step("summon the cow to smother", 10, () -> {
            // Yaw -90 faces +x, where the cow appears 2.5 blocks away; NoAI keeps it from
            // wandering off before the grab.
            mc.player.setYRot(-90f);
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            DevGame.command(mc, "summon minecraft:cow ~2.5 ~ ~ {NoAI:1b,Silent:1b,Rotation:[-90f,0f]}");
        }));
        // Adds the aim, hold-attack and release steps for the cow, which also set targetId.
        steps.addAll(grab(mc, COW, "cow"));
        // Seven screenshot steps named 140-smother-pour-00 to -06 (%02d pads the index) capture
        // the swarm pouring over the cow; each lambda captures its own name.
        for (int i = 0; i < 7; i++) {
            String name = String.format(java.util.Locale.ROOT, "140-smother-pour-%02d", i);
            steps.add(new DevAutoTest.Step("smother pour " + i, 2, () -> {
                DevAutoTest.shot(mc, name);
            }));
        }
        steps.add(new DevAutoTest.Step("smothering the cow", 2, () -> {
            checkGrip(mc, COW, "cow");
            // Turns the camera to yaw 0 and pitch 25 for the third-person shots that follow.
            mc.player.setYRot(0f);
            mc.player.setXRot(25f);
        }));
        steps.add(new DevAutoTest.Step("cow wrapped", 10, () -> {
            DevAutoTest.shot(mc, "141-smother-wrapped");
            checkWrapped(mc, "the cow");
            // Baseline health for the tick-70 check, read through the server.
            cowHealth = health(mc, targetId);
            maxSqueeze = 0f;
        }));
        steps.add(new DevAutoTest.Step("cow smothered", 1, () -> {
            // Resets the counters just before watching is set, so track measures the choke from
            // zero.
            ticks = 0;
            cowDeadAt = -1;
        }));
        // Only sets watching; during this step track does all the sampling.
        steps.add(new DevAutoTest.Step("cow choking", 280, () -> watching = true));
        steps.add(new DevAutoTest.Step("cow dead", 2, () -> {
            watching = false;
            DevAutoTest.log(String.format(java.util.Locale.ROOT,
                    "cow dead after %d ticks, largest squeeze %.2f, smothering %d",
                    cowDeadAt, maxSqueeze, LocalPower.smothering()));
            // Three conditions: the cow died, the squeeze reached 0.9, and smothering() is
            // negative again, which the code treats as holding nothing.
            if (cowDeadAt < 0) DevAutoTest.fail("the smothered cow did not die");
            if (maxSqueeze < 0.9f) DevAutoTest.fail("the shell did not squeeze at the bites");
            if (LocalPower.smothering() >= 0) DevAutoTest.fail("the swarm still holds a dead cow");
            var server = AutoTestChecks.serverPlayer(mc);
            // Reads the learned forms on the server thread; with no server player, learned stays
            // false and the step fails.
            boolean learned = server != null && mc.getSingleplayerServer()
                    .submit(() -> SkillProgress.INSTANCE.forms(server).contains(COW)).join();
            DevAutoTest.log("cow form learned on the server: " + learned);
            if (!learned) DevAutoTest.fail("smothering the cow to death did not teach its form");
        }));
        steps.add(new DevAutoTest.Step("standing up from the cow", 40,
                () -> DevAutoTest.shot(mc, "144-smother-standing-up")));
        steps.add(new DevAutoTest.Step("stood up from the cow", 2, () -> {
            // Checks that the player stood up after the cow died, then returns to first person for
            // the husk.
            checkReleased(mc, "after the cow");
            mc.options.setCameraType(CameraType.FIRST_PERSON);
        }));
        steps.add(new DevAutoTest.Step("summon the husk to smother", 10, () -> {
            mc.player.setYRot(-90f);
            // Unlike the cow, the husk keeps its AI, so the later checks show whether it can hurt
            // or target the player while held; Rotation 90 turns it toward the player.
            DevGame.command(mc, "summon minecraft:husk ~2.5 ~ ~ {PersistenceRequired:1b,Silent:1b,Rotation:[90f,0f]}");
        }));
        steps.addAll(grab(mc, HUSK, "husk"));
        // Empty step that only lets time pass while the swarm settles on the husk.
        steps.add(new DevAutoTest.Step("the swarm on the husk", 15, () -> {
        }));
        steps.add(new DevAutoTest.Step("smothering the husk", 80, () -> {
            checkGrip(mc, HUSK, "husk");
            // Baseline health, then pitch 70 so the first-person shot looks down onto the held
            // husk.
            playerHealth = mc.player.getHealth();
            mc.player.setXRot(70f);
        }));
        steps.add(new DevAutoTest.Step("husk held", 2, () -> {
            DevAutoTest.shot(mc, "145-smother-husk-first-person");
            DevAutoTest.log("smothering the husk after 80 ticks: " + LocalPower.smothering());
            // The husk must still be held after the long wait, not broken free.
            if (LocalPower.smothering() != targetId) {
                DevAutoTest.fail("the swarm let the husk go on its own");
            }
            checkWrapped(mc, "the husk");
            // Asks the server whether the husk's current target is this player.
            boolean targeted = targets(mc, targetId);
            DevAutoTest.log(String.format(java.util.Locale.ROOT,
                    "held husk targets the player: %s, player health %.1f -> %.1f",
                    targeted, playerHealth, mc.player.getHealth()));
            if (targeted) {
                DevAutoTest.fail("a smothered husk went after the player");
            }
            if (mc.player.getHealth() < playerHealth) {
                DevAutoTest.fail("a smothered husk hurt the player");
            }
            // A left click while holding should let the husk go; the next step checks this.
            DevAutoTest.press(mc.options.keyAttack);
        }));
        steps.add(new DevAutoTest.Step("husk let go", 40, () -> {
            DevAutoTest.log("smothering after the left click: " + LocalPower.smothering());
            if (LocalPower.smothering() >= 0) {
                DevAutoTest.fail("a left click did not let the husk go");
            }
        }));
        // The forms checks run before the stand-up check, so the player is still in survival while
        // they run.
        steps.addAll(learnedForms(mc));
        steps.add(new DevAutoTest.Step("stood up from the husk", 2, () -> {
            checkReleased(mc, "after the husk");
            // Cleanup: kill every non-player entity within 30 blocks, restore creative and
            // peaceful, and teleport back to start facing -90.
            DevGame.command(mc, "kill @e[type=!minecraft:player,distance=..30]");
            DevGame.command(mc, "gamemode creative");
            DevGame.command(mc, "difficulty peaceful");
            DevGame.command(mc, String.format(java.util.Locale.ROOT,
                    "tp @s %.2f %.2f %.2f -90 0", start.x, start.y, start.z));
        }));
        // Empty step that gives the return teleport time to settle.
        steps.add(new DevAutoTest.Step("back from smothering", 30, () -> {
        }));
        return steps;
    }

    
    /**
     * Checks that the skill tree gates mob forms: the husk, never smothered to death, is refused
     * and the cow learned in "cow dead" is taken. It then opens the forms screen through the
     * inventory button, searches and chooses a card, and checks that "learn all" adds only mobs.
     */
    private static List<DevAutoTest.Step> learnedForms(Minecraft mc) {
        return List.of(
                new DevAutoTest.Step("forms: skill tree on", 15, () -> {
                    DevGame.command(mc, "kill @e[type=minecraft:husk,distance=..30]");
                    // Turns the skill tree on and grants every skill, so that the learned-forms
                    // list is what separates the husk from the cow.
                    DevGame.command(mc, "jallarex skilltree true");
                    DevGame.command(mc, "jallarex skills @s grant all");
                    mc.player.setYRot(-90f);
                    DevGame.command(mc, "summon minecraft:husk ~2.5 ~ ~ {NoAI:1b,Silent:1b,PersistenceRequired:1b,Rotation:[90f,0f]}");
                }),
                new DevAutoTest.Step("forms: tree known to the client", 2, () -> {
                    // The failure text says "in survival" because creative is only restored after
                    // these steps.
                    DevAutoTest.log("skill tree applies: " + ClientAbilities.skillTreeApplies(mc.player)
                            + ", forms learned: " + ClientAbilities.forms());
                    if (!ClientAbilities.skillTreeApplies(mc.player)) {
                        DevAutoTest.fail("the skill tree does not apply in survival");
                    }
                    if (!ClientAbilities.forms().contains(COW)) {
                        DevAutoTest.fail("the client does not know the cow form was learned");
                    }
                    aimAt(mc, HUSK);
                }),
                new DevAutoTest.Step("forms: click on the husk", 30, () -> DevAutoTest.press(mc.options.keyUse)),
                new DevAutoTest.Step("forms: husk refused", 2, () -> {
                    // A null state or a null mob means no mob form was taken.
                    var state = PowerHitbox.stateOf(mc.player);
                    DevAutoTest.log("after a click on the husk: " + (state == null ? null : state.mob()));
                    if (state != null && state.mob() != null) {
                        DevAutoTest.fail("the husk form was taken without smothering one to death");
                    }
                    DevGame.command(mc, "kill @e[type=minecraft:husk,distance=..30]");
                    DevGame.command(mc, "difficulty peaceful");
                    mc.player.setYRot(-90f);
                    // Same placement as the first cow, 2.5 blocks along +x.
                    DevGame.command(mc, "summon minecraft:cow ~2.5 ~ ~ {NoAI:1b,Silent:1b,Rotation:[-90f,0f]}");
                }),
                new DevAutoTest.Step("forms: look at the cow", 6, () -> aimAt(mc, COW)),
                new DevAutoTest.Step("forms: click on the cow", 50, () -> DevAutoTest.press(mc.options.keyUse)),
                new DevAutoTest.Step("forms: cow taken", 2, () -> {
                    DevAutoTest.shot(mc, "146-smother-learned-cow");
                    // isMobSolid() being true is how the code recognises that the player now is
                    // the mob.
                    var form = Forms.get(mc.player.getId());
                    var state = PowerHitbox.stateOf(mc.player);
                    DevAutoTest.log("after a click on the cow: " + (state == null ? null : state.mob()));
                    if (form == null || !form.isMobSolid()) {
                        DevAutoTest.fail("the cow form, learned by smothering, was refused");
                    }
                    // Toggles back to the swarm, and the next step waits 40.
                    DevAutoTest.press(KeyBindings.TOGGLE_FORM);
                }),
                new DevAutoTest.Step("forms: back to the swarm", 40, () -> {
                    DevGame.command(mc, "kill @e[type=minecraft:cow,distance=..30]");
                    // Learns several forms by command so the forms screen has more than one card.
                    for (var mob : new String[]{"cow", "chicken", "blaze", "enderman", "sheep", "bat", "wandering_trader"}) {
                        DevGame.command(mc, "jallarex forms @s learn " + mob);
                    }
                }),
                new DevAutoTest.Step("forms: power off", 40, () -> DevAutoTest.press(KeyBindings.TOGGLE_FORM)),
                new DevAutoTest.Step("forms: human again", 50, () -> {
                    var state = PowerHitbox.stateOf(mc.player);
                    DevAutoTest.log("power after V: " + (state != null && state.swarm()));
                    // The forms screen is tested with the power off; the choice must still turn
                    // the player into a cow.
                    if (state != null && state.swarm()) {
                        DevAutoTest.fail("V did not turn the power off before the forms screen");
                    }
                    // Third-person view with the inventory open, so the screenshot shows the forms
                    // button.
                    mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
                    mc.player.setXRot(10f);
                    mc.gui.setScreen(new InventoryScreen(mc.player));
                }),
                new DevAutoTest.Step("forms: inventory button", 10, () -> {
                    var screen = DevGame.screen(mc);
                    if (!(screen instanceof InventoryScreen inventory)) {
                        DevAutoTest.fail("the inventory is not open");
                        return;
                    }
                    // Picks the first FormsButton among the inventory's widgets and presses it
                    // directly instead of clicking by position.
                    var button = inventory.children().stream()
                            .filter(child -> child instanceof FormsButton)
                            .map(child -> (FormsButton) child)
                            .findFirst().orElse(null);
                    DevAutoTest.shot(mc, "147-inventory-forms-button");
                    if (button == null) {
                        DevAutoTest.fail("no forms button in the inventory");
                    } else {
                        button.press();
                    }
                }),
                new DevAutoTest.Step("forms: screen", 10, () -> {
                    var screen = DevGame.screen(mc);
                    if (!(screen instanceof FormsScreen forms)) {
                        DevAutoTest.fail("the forms screen did not open");
                        return;
                    }
                    DevAutoTest.shot(mc, "148-forms-screen");
                    var listed = forms.formsForTest();
                    DevAutoTest.log("forms on the screen: " + listed);
                    // An empty string as the first entry stands for the plain swarm card.
                    if (listed.isEmpty() || !listed.get(0).isEmpty()) {
                        DevAutoTest.fail("the plain swarm is not the first card");
                    }
                    if (!listed.contains(COW) || !listed.contains("minecraft:blaze")) {
                        DevAutoTest.fail("a learned form is missing from the screen");
                    }
                    // The husk was never added by the command list, so it must be absent.
                    if (listed.contains(HUSK)) {
                        DevAutoTest.fail("the husk, never smothered to death, is on the forms screen");
                    }
                    // The search result is checked in the next step, once the screen has had time
                    // to update.
                    forms.searchForTest("cow");
                }),
                new DevAutoTest.Step("forms: searched", 4, () -> {
                    var screen = DevGame.screen(mc);
                    if (!(screen instanceof FormsScreen forms)) {
                        DevAutoTest.fail("the forms screen closed while searching");
                        return;
                    }
                    DevAutoTest.shot(mc, "148b-forms-search");
                    var listed = forms.formsForTest();
                    DevAutoTest.log("forms kept by the search \"cow\": " + listed);
                    // Exactly [minecraft:cow] is required, so the search must also drop the plain
                    // swarm card.
                    if (!listed.equals(List.of(COW))) {
                        DevAutoTest.fail("the search \"cow\" did not keep the cow alone");
                    }
                    // The card centre comes back as an {x, y} pair and is clicked there; the
                    // screen must be closed by the time click returns.
                    var at = forms.cardCenterForTest(COW);
                    if (at == null) {
                        DevAutoTest.fail("the cow's card is not shown");
                    } else {
                        DevGame.click(forms, at[0], at[1]);
                    }
                    if (DevGame.screen(mc) != null) {
                        DevAutoTest.fail("choosing a form did not close the screen");
                    }
                }),
                new DevAutoTest.Step("forms: cow from the screen", 80, () -> {
                }),
                new DevAutoTest.Step("forms: cow chosen", 2, () -> {
                    DevAutoTest.shot(mc, "149-forms-cow-chosen");
                    var form = Forms.get(mc.player.getId());
                    var state = PowerHitbox.stateOf(mc.player);
                    DevAutoTest.log("after choosing the cow: " + (state == null ? null : state.mob())
                            + ", still waiting: " + LocalPower.pendingForm());
                    // The mob type is matched by its registry key string, for example
                    // "minecraft:cow".
                    if (form == null || !form.isMobSolid() || state == null || state.mob() == null
                            || !net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
                            .getKey(state.mob().type()).toString().equals(COW)) {
                        DevAutoTest.fail("choosing the cow on the forms screen, power off, did not make the player a cow");
                    }
                    DevAutoTest.press(KeyBindings.TOGGLE_FORM);
                }),
                new DevAutoTest.Step("forms: learn all", 40, () -> {
                    // Forgets everything first so that the later set shows only what "learn all"
                    // and the explicit experience_orb request added.
                    DevGame.command(mc, "jallarex forms @s forget all");
                    DevGame.command(mc, "jallarex forms @s learn all");
                    DevGame.command(mc, "jallarex forms @s learn experience_orb");
                }),
                new DevAutoTest.Step("forms: done", 40, () -> {
                    var server = AutoTestChecks.serverPlayer(mc);
                    // Copies the forms into a TreeSet on the server thread so the log is sorted;
                    // with no server player it is empty and the checks fail.
                    var forms = server == null ? java.util.Set.<String>of() : mc.getSingleplayerServer()
                            .submit(() -> new java.util.TreeSet<>(SkillProgress.INSTANCE.forms(server))).join();
                    DevAutoTest.log("forms after learn all: " + forms.size() + " " + forms);
                    if (!forms.contains(COW) || !forms.contains("minecraft:blaze")) {
                        DevAutoTest.fail("learn all did not give every mob");
                    }
                    // These ids are non-mobs, plus player and ender_dragon, and none of them may
                    // appear after "learn all".
                    for (var notMob : new String[]{
                            "minecraft:experience_orb", "minecraft:end_crystal",
                            "minecraft:eye_of_ender", "minecraft:arrow",
                            "minecraft:item", "minecraft:player", "minecraft:ender_dragon"}) {
                        if (forms.contains(notMob)) {
                            DevAutoTest.fail("learn all gave a form that is not a mob: " + notMob);
                        }
                    }
                    // Leaves the skill tree off and no forms learned for the following tests.
                    DevGame.command(mc, "jallarex forms @s forget all");
                    DevGame.command(mc, "jallarex skilltree false");
                }));
    }

    /**
     * Points the player at the centre of the nearest entity with the given id. Yaw is atan2(-dx,
     * dz) and pitch is -atan2(dy, horizontal). Example: a target 2.5 blocks along +x at eye height
     * gives to = (2.5, 0, 0), yaw atan2(-2.5, 0) = -90 and pitch 0. A target below the eye gives a
     * positive pitch, which looks down.
     */
    private static void aimAt(Minecraft mc, String id) {
        var target = nearest(mc, id);
        if (target == null) {
            DevAutoTest.fail("no " + id + " to look at");
            return;
        }
        var to = target.getBoundingBox().getCenter().subtract(mc.player.getEyePosition());
        mc.player.setYRot((float) Math.toDegrees(net.minecraft.util.Mth.atan2(-to.x, to.z)));
        mc.player.setXRot((float) Math.toDegrees(-net.minecraft.util.Mth.atan2(to.y, to.horizontalDistance())));
    }

    // Runs every client tick; only acts while the cow is choking.
    static void track(Minecraft mc) {
        if (!watching || mc.player == null) {
            return;
        }
        // Counts only the ticks while watching, starting from the zero set in "cow smothered".
        ticks++;
        var form = Forms.get(mc.player.getId());
        if (form != null) {
            // Keeps the peak squeeze, because the value can rise and fall between bites.
            maxSqueeze = Math.max(maxSqueeze, form.smotherSqueeze());
        }
        if (ticks == 52) {
            DevAutoTest.shot(mc, "142-smother-squeeze");
        }
        // By tick 70 the cow must have lost some health, but no more than 4 points; 4.01 leaves
        // room for float error. Example: 10.0 to 7.0 passes, 10.0 to 5.5 fails as too fast.
        if (ticks == 70) {
            float now = health(mc, targetId);
            DevAutoTest.log(String.format(java.util.Locale.ROOT,
                    "cow health %.1f -> %.1f after 70 ticks", cowHealth, now));
            if (now >= cowHealth) {
                DevAutoTest.fail("the smothered cow did not lose health");
            }
            if (cowHealth - now > 4.01f) {
                DevAutoTest.fail("the smothered cow lost health too fast");
            }
        }
        // health() also returns 0 once the entity is gone or not alive, so removal after death
        // still counts as death; cowDeadAt only takes the first such tick.
        if (cowDeadAt < 0 && health(mc, targetId) <= 0f) {
            cowDeadAt = ticks;
            DevAutoTest.shot(mc, "143-smother-cow-dead");
        }
    }

    
    /**
     * Returns three steps: aim at the nearest mob with this id and store its id in targetId, press
     * attack and keep it held through an 11-long step, then release it. The aim uses the same
     * angle maths as aimAt.
     */
    private static List<DevAutoTest.Step> grab(Minecraft mc, String id, String name) {
        return List.of(
                new DevAutoTest.Step("look at the " + name + " to smother", 2, () -> {
                    var target = nearest(mc, id);
                    if (target == null) {
                        DevAutoTest.fail("no " + name + " to smother");
                        return;
                    }
                    targetId = target.getId();
                    var to = target.getBoundingBox().getCenter().subtract(mc.player.getEyePosition());
                    mc.player.setYRot((float) Math.toDegrees(net.minecraft.util.Mth.atan2(-to.x, to.z)));
                    mc.player.setXRot((float) Math.toDegrees(-net.minecraft.util.Mth.atan2(to.y, to.horizontalDistance())));
                }),
                new DevAutoTest.Step("hold the attack on the " + name, 11, () -> {
                    DevAutoTest.log("aimed at: " + mc.hitResult);
                    // press gives the initial click, and setDown(true) keeps the key held for the
                    // rest of the step.
                    DevAutoTest.press(mc.options.keyAttack);
                    mc.options.keyAttack.setDown(true);
                }),
                new DevAutoTest.Step("attack released on the " + name, 1,
                        () -> mc.options.keyAttack.setDown(false)));
    }

    /**
     * Checks four things: the client reports smothering targetId, the server has a smother target,
     * the player stands within 0.3 blocks of the mob's position, and the player's hitbox is no
     * taller than 0.501. The log prints -1 as the distance when the mob is not found on the
     * client.
     */
    private static void checkGrip(Minecraft mc, String id, String name) {
        var target = mc.level.getEntity(targetId);
        DevAutoTest.log(String.format(java.util.Locale.ROOT,
                "%s held: smothering %d (the %s is %d), player %.2f from it, hitbox %.2f",
                name, LocalPower.smothering(), name, targetId,
                target == null ? -1 : target.position().distanceTo(mc.player.position()),
                mc.player.getBbHeight()));
        if (LocalPower.smothering() != targetId) {
            DevAutoTest.fail("holding the attack key on the " + name + " did not smother it");
        }
        var server = AutoTestChecks.serverPlayer(mc);
        if (server == null || SwarmSmother.target(server) == null) {
            DevAutoTest.fail("the server does not know the " + name + " is smothered");
        }
        if (target == null || target.position().distanceTo(mc.player.position()) > 0.3) {
            DevAutoTest.fail("the player is not inside the " + name);
        }
        if (mc.player.getBbHeight() > 0.501f) {
            DevAutoTest.fail("the player's hitbox did not shrink inside the " + name);
        }
    }

    /**
     * Checks that at least 95% of voxels are fully on the mob (share at least 0.99) and that none
     * of those is more than 0.3 from its target place. Example: with 200 voxels, 190 must be on.
     */
    private static void checkWrapped(Minecraft mc, String what) {
        var form = Forms.get(mc.player.getId());
        var swarm = form == null ? null : form.swarm();
        if (swarm == null) {
            DevAutoTest.fail("no swarm while smothering " + what);
            return;
        }
        int on = 0;
        float far = 0f;
        // Count voxels fully on the mob and the worst distance from their target place
        for (int k = 0; k < swarm.size; k++) {
            if (swarm.smotherShare[k] < 0.99f) continue;
            on++;
            // px/py/pz and tx/ty/tz are parallel arrays indexed by voxel, holding the current and
            // target positions.
            float dx = swarm.px[k] - swarm.tx[k];
            float dy = swarm.py[k] - swarm.ty[k];
            float dz = swarm.pz[k] - swarm.tz[k];
            far = Math.max(far, (float) Math.sqrt(dx * dx + dy * dy + dz * dz));
        }
        DevAutoTest.log(String.format(java.util.Locale.ROOT,
                "wrapped around %s: %d of %d voxels, farthest %.2f from its place, blend %.2f",
                what, on, swarm.size, far, form.smotherBlend()));
        if (on < swarm.size * 0.95f) {
            DevAutoTest.fail("the swarm is not wrapped around " + what);
        }
        if (far > 0.3f) {
            DevAutoTest.fail("voxels lag behind their place around " + what);
        }
    }

    /**
     * Checks four things after release: no smothering, hitbox back to 1.7 or taller, a form with
     * blend exactly 0, and gravity on again. A missing form also counts as voxels left on the mob.
     */
    private static void checkReleased(Minecraft mc, String when) {
        var form = Forms.get(mc.player.getId());
        DevAutoTest.log(String.format(java.util.Locale.ROOT,
                "%s: smothering %d, hitbox %.2f, blend %.2f, no gravity %s",
                when, LocalPower.smothering(), mc.player.getBbHeight(),
                form == null ? -1f : form.smotherBlend(), mc.player.isNoGravity()));
        if (LocalPower.smothering() >= 0) {
            DevAutoTest.fail(when + ": still smothering");
        }
        if (mc.player.getBbHeight() < 1.7f) {
            DevAutoTest.fail(when + ": the player did not stand up");
        }
        if (form == null || form.smotherBlend() > 0f) {
            DevAutoTest.fail(when + ": voxels left on the mob");
        }
        if (mc.player.isNoGravity()) {
            DevAutoTest.fail(when + ": gravity not given back");
        }
    }

    /**
     * Reads health on the server thread and blocks the client until the result comes back. It
     * returns 0 when there is no server or server player, or when the entity is missing, not
     * living or dead, so 0 also stands for "dead" in the callers.
     */
    private static float health(Minecraft mc, int id) {
        var server = mc.getSingleplayerServer();
        var player = AutoTestChecks.serverPlayer(mc);
        return server == null || player == null ? 0f
                : server.submit(() -> {
                    var entity = player.level().getEntity(id);
                    return entity instanceof net.minecraft.world.entity.LivingEntity living && living.isAlive()
                            ? living.getHealth() : 0f;
                }).join();
    }

    /**
     * True only when the entity is a Mob whose target is this same server player object.
     */
    private static boolean targets(Minecraft mc, int id) {
        var server = mc.getSingleplayerServer();
        var player = AutoTestChecks.serverPlayer(mc);
        return server != null && player != null && server.submit(() -> {
            var entity = player.level().getEntity(id);
            return entity instanceof net.minecraft.world.entity.Mob mob
                    && mob.getTarget() == player;
        }).join();
    }

    /**
     * Scans the client's rendered entities for the registry id, such as "minecraft:cow", and keeps
     * the one with the smallest squared distance to the player. On a tie the first one found
     * stays, and the result is null when none match.
     */
    private static net.minecraft.world.entity.Entity nearest(Minecraft mc, String id) {
        net.minecraft.world.entity.Entity best = null;
        for (var entity : mc.level.entitiesForRendering()) {
            if (!net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType())
                    .toString().equals(id)) {
                continue;
            }
            if (best == null || entity.distanceToSqr(mc.player) < best.distanceToSqr(mc.player)) {
                best = entity;
            }
        }
        return best;
    }
}
