/*
 * Builds the ordered list of steps that check mob powers in a live game: each mob is summoned,
 * aimed at and taken as a form, and then its power is tested. Each form is tested through its
 * movement, flight, breathing, fire immunity or how a husk reacts. Each step pairs a name and a
 * count with an action, and several actions read positions, health or distances saved by an
 * earlier step in the static fields below, so the steps only make sense when run in list order.
 * Helpers summon and imitate a mob, query husk targets on the server thread, and compare walking
 * speed on client and server.
 */
package fr.jallarex.client.dev;

import static fr.jallarex.client.dev.AutoTestChecks.serverHealth;
import static fr.jallarex.client.dev.AutoTestChecks.serverPlayer;
import static fr.jallarex.client.dev.DevAutoTest.fail;
import static fr.jallarex.client.dev.DevAutoTest.log;
import static fr.jallarex.client.dev.DevAutoTest.shot;

import fr.jallarex.client.KeyBindings;
import fr.jallarex.client.dev.DevAutoTest.Step;
import fr.jallarex.client.form.Forms;
import fr.jallarex.client.form.PlayerForm;
import fr.jallarex.network.PowerState;
import fr.jallarex.power.MobTraits;
import fr.jallarex.power.PowerHitbox;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/** the mob powers segment of {@code DevAutoTest}: imitates mobs for real and checks each power */

final class MobPowerSteps {
    private MobPowerSteps() {}

    /**
     * Set by the first step and read by the last one to send the player back where the segment
     * began.
     */
    private static Vec3 start;
    /**
     * Shared by the enderman, bat and spider checks; each of them overwrites it before reading it,
     * so a value left over from an earlier run or check is never used.
     */
    private static Vec3 before;
    private static float health;
    /**
     * The cod's swim start, reused as the dolphin's start so both swims cover the same water, and
     * used to fill the pool back in.
     */
    private static Vec3 pool;
    /**
     * Set only by the cod swim, so the dolphin step must come after it.
     */
    private static double codSwim;

    static List<Step> steps(Minecraft mc) {
        var steps = new ArrayList<Step>();

        //each imitation targets a real mob: aim at it, crouch for the prompt, right-click to take its form
        steps.add(new Step("mob powers", 40, () -> {
            start = mc.player.position();
            // An empty hand keeps the later right-clicks from using a held item.
            DevGame.command(mc, "item replace entity @s weapon.mainhand with minecraft:air");
            DevGame.command(mc, "tp @s ~ ~ ~160 -90 0");
        }));
        steps.add(new Step("survival for the powers", 5, () -> {
            // Survival is needed because creative always allows flight, which would make the bat
            // and taken-back checks meaningless; easy lets the husks exist and pick targets.
            mc.options.keyShift.setDown(false);
            DevGame.command(mc, "gamemode survival");
            DevGame.command(mc, "difficulty easy");
            DevGame.command(mc, "effect give @s minecraft:instant_health 1 5");
        }));

        steps.addAll(imitate(mc, "enderman", "", 0f));
        steps.add(new Step("enderman speed", 2, () -> {
            // The expected multiplier is checked on both sides within 0.02 by checkSpeed.
            checkSpeed(mc, 0.9183673469387754, "enderman");
            mc.player.setYRot(-90f);
            // With an eye height of 1.62 the pitch is atan2(1.62, 12), about 7.7 degrees down, and
            // a yaw of -90 faces +X.
            mc.player.setXRot((float) Math.toDegrees(Math.atan2(mc.player.getEyeHeight(), 12)));   //look down at the ground 12 blocks ahead
        }));
        steps.add(new Step("teleport", 8, () -> {
            before = mc.player.position();
            DevAutoTest.shot(mc, "130-enderman");
            DevAutoTest.press(mc.options.keyUse);
        }));
        steps.add(new Step("teleported", 2, () -> {
            shot(mc, "131-enderman-teleported");
            // Only horizontal distance counts, so landing higher or lower than the start still
            // passes if it moved at least 8 blocks.
            var moved = mc.player.position().subtract(before).horizontalDistance();
            DevAutoTest.log("enderman teleport: %.2f blocks".formatted(moved));
            if (moved < 8) DevAutoTest.fail("the enderman form did not teleport where it was looking");
        }));

        steps.addAll(imitate(mc, "cow", "", 0f));
        steps.add(new Step("cow speed", 2, () -> checkSpeed(mc, 0.4081632653061225, "cow")));
        steps.add(new Step("husk near the cow", 60, () -> summonHusk(mc)));
        steps.add(new Step("husk ignores the cow", 2, () -> {
            var targets = huskTargetsPlayer(mc);
            DevAutoTest.log("husk targets the cow: " + targets);
            if (targets) DevAutoTest.fail("a husk went after the cow form");
            // One point of player attack damage from the player should turn the husk against the
            // cow form.
            DevGame.command(mc, "damage @e[type=minecraft:husk,limit=1,sort=nearest] 1 minecraft:player_attack by @s");
        }));
        // Empty action: the 40 only gives the husk time to retarget.
        steps.add(new Step("husk provoked", 40, () -> { }));
        steps.add(new Step("husk after the cow", 2, () -> {
            var targets = huskTargetsPlayer(mc);
            DevAutoTest.log("provoked husk targets the cow: " + targets);
            if (!targets) DevAutoTest.fail("a husk hit by the cow form did not fight back");
            // The y of -300 is absolute, below the world's floor, while x and z stay at the
            // player's.
            DevGame.command(mc, "tp @e[type=minecraft:husk] ~ -300 ~");     //send the husk below the world
        }));

        steps.addAll(imitate(mc, "villager", "", 0f));
        steps.add(new Step("husk near the villager", 60, () -> summonHusk(mc)));
        steps.add(new Step("husk chases the villager", 2, () -> {
            var targets = huskTargetsPlayer(mc);
            DevAutoTest.log("husk targets the villager: " + targets);
            if (!targets) DevAutoTest.fail("a husk did not go after the villager form");
            DevGame.command(mc, "tp @e[type=minecraft:husk] ~ -300 ~");
        }));

        steps.addAll(imitate(mc, "bat", "", 1f));
        // Setting flying and calling onUpdateAbilities sends the change to the server before jump
        // is held.
        steps.add(new Step("bat takes off", 15, () -> {
            log("bat: may fly " + mc.player.getAbilities().mayfly);
            if (!mc.player.getAbilities().mayfly) fail("the bat form may not fly");
            before = mc.player.position();
            mc.player.getAbilities().flying = true;
            mc.player.onUpdateAbilities();
            mc.options.keyJump.setDown(true);
        }));
        steps.add(new Step("bat flying", 30, () -> {
            mc.options.keyJump.setDown(false);
            shot(mc, "132-bat-flying");
            var rose = mc.player.getY() - before.y;
            log("bat rose %.2f blocks".formatted(rose));
            if (rose < 1.5) fail("the bat form did not fly up");
            // Flight is turned off again so the following forms start on the ground.
            mc.player.getAbilities().flying = false;
            mc.player.onUpdateAbilities();
        }));

        steps.addAll(imitate(mc, "spider", "", 0f));
        steps.add(new Step("wall ahead", 5, () -> {
            // Yaw -90 faces +X, so the stone wall at x+2 lies directly in the walking path.
            DevGame.command(mc, "fill ~2 ~ ~-2 ~2 ~5 ~2 minecraft:stone");     //a wall two blocks ahead
            mc.player.setYRot(-90f);                    //face the wall
            mc.player.setXRot(0f);
            before = mc.player.position();
            mc.options.keyUp.setDown(true);
        }));
        steps.add(new Step("spider climbing", 25, () -> shot(mc, "133-spider-climbing")));
        steps.add(new Step("spider on the wall", 2, () -> {
            mc.options.keyUp.setDown(false);
            var rose = mc.player.getY() - before.y;
            var body = serverPlayer(mc);
            // Fall distance is only logged, with -1 when there is no server player.
            log("spider rose %.2f blocks, fall distance %.2f".formatted(rose, body != null ? body.fallDistance : -1.0));
            if (rose < 2) fail("the spider form did not climb the wall");
        }));
        steps.add(new Step("off the wall", 30, () -> {
            // The wall is cleared with absolute coordinates from before, so the fill hits the same
            // blocks as the ~2 ~ ~-2 ~2 ~5 ~2 wall wherever the player is when it runs.
            DevGame.command(mc, String.format(Locale.ROOT, "tp @s %.2f %.2f %.2f -90 0", before.x, before.y, before.z));
            var bx = before.x; var by = before.y; var bz = before.z;
            DevGame.command(mc, String.format(Locale.ROOT, "fill %d %d %d %d %d %d minecraft:air",
                    Mth.floor(bx) + 2, Mth.floor(by), Mth.floor(bz) - 2,
                    Mth.floor(bx) + 2, Mth.floor(by) + 5, Mth.floor(bz) + 2));
        }));

        steps.addAll(imitate(mc, "blaze", "", 0f));
        steps.add(new Step("blaze in lava", 40, () -> {
            // Health is read on the server before the lava is placed, so the next step can compare
            // against it.
            health = serverHealth(mc);
            DevGame.command(mc, "setblock ~ ~ ~ minecraft:lava");            //lava at the player's feet
        }));
        steps.add(new Step("blaze unhurt", 5, () -> {
            shot(mc, "134-blaze-lava");
            var now = serverHealth(mc);
            var body = serverPlayer(mc);
            log("blaze in lava: health %.1f -> %.1f, fire immune %s/%s".formatted(health, now, mc.player.fireImmune(),
                    body != null && body.fireImmune()));
            // Both the client player and the server player must report fire immunity; a missing
            // server player fails too.
            if (!mc.player.fireImmune() || body == null || !body.fireImmune()) fail("the blaze form is not fire immune");
            // The 0.01 margin lets float noise pass while any real lava damage fails.
            if (now < health - 0.01f) fail("lava hurt the blaze form");
            DevGame.command(mc, "fill ~-5 ~ ~-5 ~5 ~1 ~5 minecraft:air");    //clear the lava
        }));

        // An up of -0.4 is clamped to 0 by imitate, so the cod is summoned at the player's height.
        steps.addAll(imitate(mc, "cod", "", -0.4f));
        steps.add(new Step("cod breathes", 2, () -> {
            var body = serverPlayer(mc);
            log("cod: breathes underwater " + mc.player.canBreatheUnderwater() + "/" +
                    (body != null && body.canBreatheUnderwater()));
            if (!mc.player.canBreatheUnderwater() || body == null || !body.canBreatheUnderwater())
                fail("the cod form cannot breathe underwater");
        }));
        steps.add(new Step("swim pool", 10, () -> {
            // The water spans 22 blocks along +X, 4 deep and 7 wide, starting just below the
            // player's feet.
            DevGame.command(mc, "fill ~-1 ~-4 ~-3 ~20 ~-1 ~3 minecraft:water");
            // Teleporting 3 down puts the player inside the water, facing along the pool.
            DevGame.command(mc, "tp @s ~ ~-3 ~ -90 0");
        }));
        steps.add(new Step("cod swims", 20, () -> {
            pool = mc.player.position();
            mc.options.keyUp.setDown(true);
        }));
        steps.add(new Step("cod swum", 2, () -> {
            mc.options.keyUp.setDown(false);
            // The 20 passed to the previous step is the time the log reports as 20 ticks of
            // swimming.
            codSwim = mc.player.position().subtract(pool).horizontalDistance();
            log("cod swam %.2f blocks in 20 ticks".formatted(codSwim));
            DevGame.command(mc, String.format(Locale.ROOT, "tp @s %.2f %.2f %.2f -90 0", pool.x, pool.y, pool.z));
        }));

        //the dolphin must swim faster than the cod and hold its breath far longer
        steps.addAll(imitate(mc, "dolphin", "", 0f));
        steps.add(new Step("dolphin swims", 20, () -> {
            // The dolphin starts from the cod's exact position and facing, so the two distances
            // compare fairly.
            DevGame.command(mc, String.format(Locale.ROOT, "tp @s %.2f %.2f %.2f -90 0", pool.x, pool.y, pool.z));
            mc.options.keyUp.setDown(true);
        }));
        steps.add(new Step("dolphin swum", 2, () -> {
            mc.options.keyUp.setDown(false);
            shot(mc, "135-dolphin-swimming");
            var swum = mc.player.position().subtract(pool).horizontalDistance();
            var body = serverPlayer(mc);
            log("dolphin swam %.2f blocks in 20 ticks (cod %.2f), air %d/%d (server %d/%d)".formatted(swum, codSwim,
                    mc.player.getAirSupply(), mc.player.getMaxAirSupply(),
                    body != null ? body.getAirSupply() : -1, body != null ? body.getMaxAirSupply() : -1));
            // For example, if the cod swam 3.0 blocks the dolphin needs at least 3.75; the 2-block
            // floor stops two near-zero swims from passing.
            if (swum < codSwim * 1.25 || swum < 2) fail("the dolphin form does not swim faster than the cod");
            if (mc.player.getMaxAirSupply() < 4800 || body == null || body.getMaxAirSupply() < 4800)
                fail("the dolphin form does not hold its breath");
            // With a maximum of 4800 the server air must be at least 3840; a missing server player
            // fails here as well.
            if (body == null || body.getAirSupply() < body.getMaxAirSupply() * 0.8)
                fail("the dolphin form starts with lungs nearly empty");
            DevGame.command(mc, String.format(Locale.ROOT, "tp @s %.2f %.2f %.2f -90 0", pool.x, pool.y + 3, pool.z));   //back above the pool
            //fill the pool back in
            DevGame.command(mc, String.format(Locale.ROOT, "fill %d %d %d %d %d %d minecraft:dirt",
                    Mth.floor(pool.x) - 1, Mth.floor(pool.y) - 1, Mth.floor(pool.z) - 3,
                    Mth.floor(pool.x) + 20, Mth.floor(pool.y) + 1, Mth.floor(pool.z) + 3));
            // The pool's water spans pool.y-1 to pool.y+2, so dirt fills the lower three layers
            // and grass restores the surface.
            DevGame.command(mc, String.format(Locale.ROOT, "fill %d %d %d %d %d %d minecraft:grass_block",
                    Mth.floor(pool.x) - 1, Mth.floor(pool.y) + 2, Mth.floor(pool.z) - 3,
                    Mth.floor(pool.x) + 20, Mth.floor(pool.y) + 2, Mth.floor(pool.z) + 3));
        }));

        //back to the swarm: traits must be fully taken back
        steps.add(new Step("powers back to swarm", 40, () -> DevAutoTest.press(KeyBindings.TOGGLE_FORM)));
        steps.add(new Step("powers taken back", 2, () -> {
            // 1.0 means the speed attribute is back to 0.1 on both sides.
            checkSpeed(mc, 1.0, "swarm");
            log("swarm: may fly " + mc.player.getAbilities().mayfly + ", breathes underwater " + mc.player.canBreatheUnderwater());
            if (mc.player.getAbilities().mayfly) fail("flight kept after the mob form");
            if (mc.player.canBreatheUnderwater()) fail("water breathing kept after the mob form");
            // Both the maximum air and the current air must be back at 300, so leftover dolphin
            // air fails even if the maximum was reset.
            if (mc.player.getMaxAirSupply() != 300 || mc.player.getAirSupply() > 300)
                fail("the dolphin's breath kept after the mob form");
            // Clears the summoned mobs and any leftover entities within 30 blocks before restoring
            // creative and peaceful.
            DevGame.command(mc, "kill @e[type=!minecraft:player,distance=..30]");
            DevGame.command(mc, "gamemode creative");
            DevGame.command(mc, "difficulty peaceful");
            DevGame.command(mc, String.format(Locale.ROOT, "tp @s %.2f %.2f %.2f -90 0", start.x, start.y, start.z));
        }));
        // Empty action: the 30 only lets the teleport and mode changes settle before the next
        // segment.
        steps.add(new Step("back from the powers", 30, () -> { }));

        return steps;
    }

    /** summons a mob 2.5 blocks ahead, then imitates it: aim, crouch, right-click, and the mob is sent away */
    private static List<Step> imitate(Minecraft mc, String type, String nbt, float up) {
        // The full id is used both in the summon command and to match entities by registry key in
        // nearest.
        var id = "minecraft:" + type;
        return List.of(
                new Step("summon " + type, 6, () -> {
                    mc.player.setYRot(-90f);
                    // The nbt text is placed right after the Rotation entry, so a non-empty value
                    // must begin with a comma; every call here passes "".
                    DevGame.command(mc, String.format(Locale.ROOT, "summon %s ~2.5 ~%.2f ~ {NoAI:1b,Silent:1b,Rotation:[-90f,0f]%s}",
                            id, Math.max(0f, up), nbt));
                }),
                new Step("look at the " + type, 2, () -> {
                    // The mob is looked up among the entities the client renders, so it must
                    // already be present on the client.
                    Entity body = nearest(mc, id);
                    if (body == null) { fail("no " + type + " to imitate"); return; }
                    Vec3 to = body.getBoundingBox().getCenter().subtract(mc.player.getEyePosition());
                    // For a mob 2.5 blocks ahead on +X, to is (2.5, dy, 0) and atan2(-2.5, 0)
                    // gives a yaw of -90 degrees.
                    mc.player.setYRot((float) Math.toDegrees(Mth.atan2(-to.x, to.z)));
                    // A target centre below the eyes gives a negative dy and a positive pitch,
                    // which looks down.
                    mc.player.setXRot((float) Math.toDegrees(-Mth.atan2(to.y, to.horizontalDistance())));
                    PowerState state = PowerHitbox.stateOf(mc.player);
                    mc.options.keyShift.setDown(state != null && state.mob() != null);    //crouch only when the prompt is the mob
                }),
                new Step("click on the " + type, 2, () -> {
                    log("target: " + mc.hitResult);
                    DevAutoTest.press(mc.options.keyUse);
                }),
                new Step(type + " removed", 45, () -> {
                    mc.options.keyShift.setDown(false);
                    // Sends every mob of this type below the world, so the next step checks the
                    // form and not the mob.
                    DevGame.command(mc, "tp @e[type=" + id + "] ~ -300 ~");
                }),
                new Step(type + " form", 2, () -> {
                    PlayerForm form = Forms.get(mc.player.getId());
                    // Fails unless the form registered for the player's entity id is a solid mob
                    // form.
                    if (form == null || !form.isMobSolid()) fail("the player did not become a " + type);
                    PowerState state = PowerHitbox.stateOf(mc.player);
                    log(type + " traits: " + (state != null && state.mob() != null
                            ? MobTraits.of(state.mob().type(), mc.level) : null));
                })
        );
    }

    /**
     * PersistenceRequired keeps the husk from despawning during the wait.
     */
    private static void summonHusk(Minecraft mc) {
        //NoAI off: the husk reacts to the current form
        DevGame.command(mc, "summon minecraft:husk ~6 ~ ~ {PersistenceRequired:1b,Silent:1b}");
    }

    /** whether a husk within 20 blocks targets the player on the server */
    private static boolean huskTargetsPlayer(Minecraft mc) {
        IntegratedServer server = mc.getSingleplayerServer();
        ServerPlayer body = serverPlayer(mc);
        if (server == null || body == null) return false;
        // The query runs on the server thread and join blocks the client until the answer arrives;
        // with no integrated server or server player, the method returns false instead.
        return server.submit(() -> {
            // Mobs are filtered by registry path, so only husks within 20 blocks of the server
            // player's box are checked.
            for (Mob husk : body.level().getEntitiesOfClass(Mob.class,
                    body.getBoundingBox().inflate(20), e -> BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath()
                            .equals("husk"))) {
                if (husk.getTarget() == body) return true;          //the server's target, not the client entity's
            }
            return false;
        }).join();
    }

    /** closest rendered entity of this type */
    private static Entity nearest(Minecraft mc, String id) {
        Entity best = null;
        // Squared distances avoid a square root; when two mobs are equally close the first one
        // found is kept, and null means none matched.
        for (var e : mc.level.entitiesForRendering()) {
            if (!BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString().equals(id)) continue;
            if (best == null || e.distanceToSqr(mc.player) < best.distanceToSqr(mc.player)) best = e;
        }
        return best;
    }

    private static void checkSpeed(Minecraft mc, double expected, String when) {
        // The expected value is clamped to 0.3 through 2 before comparing, so a value outside that
        // range is checked as the nearest bound.
        expected = Mth.clamp(expected, 0.3f, 2f);
        // Dividing by 0.1 turns the attribute into a multiplier, so an attribute of 0.0918 reads
        // as x0.918.
        var client = mc.player.getAttributeValue(Attributes.MOVEMENT_SPEED) / 0.1;
        var body = serverPlayer(mc);
        // With no server player the server value is -1, which is always more than 0.02 away from
        // an expected value in the clamped range, so the check fails.
        var server = body != null ? body.getAttributeValue(Attributes.MOVEMENT_SPEED) / 0.1 : -1.0;
        log("%s: speed x%.3f (server x%.3f), expected x%.3f".formatted(when, client, server, expected));
        if (Math.abs(client - expected) > 0.02 || Math.abs(server - expected) > 0.02) fail(when + ": wrong walking speed");
    }

}
