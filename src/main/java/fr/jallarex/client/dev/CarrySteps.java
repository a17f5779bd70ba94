/*
 * Builds the ordered list of steps the dev auto-test runs for the carry power, each a named step
 * with a number and an action, and a per-tick hook that turns the view and records swarm
 * measurements while a sweep is armed. The steps share static state: base and table are set by the
 * first step and used by every later one, and setDown carries the set-down position into the
 * re-carry and put-back checks. A sweep step arms the sweep fields, track advances them, and a
 * later check step reads the maxima. water appends its steps inside the main list, before the
 * closing step. The steps depend on what earlier ones set up, so they must run in list order.
 */
package fr.jallarex.client.dev;

import fr.jallarex.client.KeyBindings;
import fr.jallarex.client.form.CarriedBlocks;
import fr.jallarex.client.form.CarryStages;
import fr.jallarex.client.form.Forms;
import fr.jallarex.client.form.PlayerForm;
import fr.jallarex.client.power.BlockCarrier;
import fr.jallarex.client.power.LocalPower;
import fr.jallarex.client.swarm.BlockSwarm;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** The carry steps of the dev auto-test: lifting, sweeping and setting down a crafting table, a refused
 *  bedrock pick, then carrying water out of a pool and pouring it at the player's feet. */
final class CarrySteps {
    /**
     * Only static members are used, so the class is never instantiated.
     */
    private CarrySteps() {}

    // Where the test area is built, and the crafting table placed in it.
    private static BlockPos base = BlockPos.ZERO, table = BlockPos.ZERO;
    /**
     * Where findTable found the table after it was set down; null until then or if no table was
     * found, and then the re-carry step leaves the view where it is.
     */
    @Nullable
    private static BlockPos setDown;

    /** Yaw change per tick while the view sweeps. */
    private static float sweepRate;
    /**
     * Ticks left in the current sweep; zero or less means no sweep is running and track does
     * nothing.
     */
    private static int sweepTicks;
    /** The largest extent and wake the swarm reached while the view swept. */
    private static float sweepExtent, sweepWake;

    /** Called every client tick to turn the view and measure the swarm while a sweep runs. */
    static void track(Minecraft mc) {
        // The counter is decremented before turning, so a sweep armed with 25 turns the view on
        // exactly 25 calls.
        if (sweepTicks <= 0) return;
        sweepTicks--;
        mc.player.setYRot(mc.player.getYRot() + sweepRate);
        // Setting the previous yaw one rate behind the new one makes the frame interpolate a
        // steady turn of sweepRate degrees from the last tick.
        mc.player.yRotO = mc.player.getYRot() - sweepRate;

        BlockSwarm swarm = swarm(mc);
        // With no swarm, the view still turns but that tick adds nothing to the running maxima.
        if (swarm == null) return;
        sweepExtent = Math.max(sweepExtent, swarm.extent());
        sweepWake = Math.max(sweepWake, swarm.wake);
    }

    /**
     * The steps run in this order: build the area, preview and take the table, lift it, sweep,
     * rebuild, set it down, re-carry it and put it back, then the bedrock refusal and the water
     * steps.
     */
    static List<DevAutoTest.Step> steps(Minecraft mc) {
        List<DevAutoTest.Step> steps = new ArrayList<>();

        steps.add(new DevAutoTest.Step("carry", 20, () -> {
            DevGame.command(mc, "clear @s");
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            DevGame.hideGui(mc, true);
            // The test area is built away from where the player stands.
            BlockPos at = mc.player.blockPosition();
            // The base lies 140 blocks toward +z from the player's block, and the table four
            // blocks east of it. The teleport puts the player on the centre of the base block with
            // yaw -90 (facing +x, toward the table) and pitch 20 (tilted down).
            base = new BlockPos(at.getX(), at.getY(), at.getZ() + 140);
            table = base.east(4);
            DevGame.command(mc, String.format(Locale.ROOT, "tp @s %.1f %d %.1f -90 20",
                    base.getX() + 0.5, base.getY(), base.getZ() + 0.5));
        }));

        steps.add(new DevAutoTest.Step("carry wall", 50, () -> {
            // Clears a 15 by 5 by 13 box around the base. The wall then runs along z from -2 to +2
            // at the table's x, and the table replaces the middle stone of its lower row.
            DevGame.command(mc, fill(base.offset(-6, 0, -6), base.offset(8, 4, 6), "air"));
            // A stone wall, two high, with the crafting table set into it.
            DevGame.command(mc, fill(table.offset(0, 0, -2), table.offset(0, 1, 2), "stone"));
            DevGame.command(mc, String.format(Locale.ROOT, "setblock %d %d %d minecraft:crafting_table",
                    table.getX(), table.getY(), table.getZ()));
            // Bedrock, to test the refusal.
            DevGame.command(mc, String.format(Locale.ROOT, "setblock %d %d %d minecraft:bedrock",
                    base.getX() - 3, base.getY(), base.getZ() + 3));
            // Switch to the swarm form unless the player is already in it.
            PlayerForm form = Forms.get(mc.player.getId());
            // A player with no form counts as not being in the swarm form, so the toggle is
            // pressed.
            if (form == null || !form.wanted().swarm()) DevAutoTest.press(KeyBindings.TOGGLE_FORM);
        }));

        steps.add(new DevAutoTest.Step("carry aim", 4, () -> {
            // The view is aimed at the table's centre before CARRY is pressed; the next step
            // expects a preview at exactly the table's position.
            lookAt(mc, Vec3.atCenterOf(table));
            DevAutoTest.press(KeyBindings.CARRY);
        }));
        steps.add(new DevAutoTest.Step("carry preview", 2, () -> {
            DevAutoTest.shot(mc, "100-carry-preview");
            BlockCarrier.Preview preview = LocalPower.carryPreview(mc);
            DevAutoTest.log("preview: " + (preview != null
                    ? preview.pos().toShortString() + " allowed " + preview.allowed()
                    + ", " + preview.skin().count + " pixels" : "none"));
            // Fails on no preview, a preview at any other block, or a refused one.
            if (preview == null || !preview.pos().equals(table) || !preview.allowed())
                DevAutoTest.fail("the table should be previewed, and allowed");
        }));

        // Using takes the previewed table.
        steps.add(new DevAutoTest.Step("carry take", 1, () -> DevAutoTest.press(mc.options.keyUse)));

        // Frames of the table being lifted.
        for (int i = 0; i < 8; i++) {
            // 'a' + i gives frame names 101a to 101h; each lambda captures its own name.
            String name = "101" + (char) ('a' + i);
            steps.add(new DevAutoTest.Step("carry lift " + name, 2, () -> DevAutoTest.shot(mc, name + "-carry-lift")));
        }
        steps.add(new DevAutoTest.Step("carry lifted", 30, () -> {
            // The check reads the client's copy of the level, so it passes only once the removal
            // has reached the client.
            boolean gone = mc.level.getBlockState(table).isAir();
            DevAutoTest.log("table lifted out of the level: " + gone
                    + ", carry " + carryState(mc));
            if (!gone) DevAutoTest.fail("the server did not lift the table");
            if (swarm(mc) == null) DevAutoTest.fail("no swarm for the carried table");
        }));
        steps.add(new DevAutoTest.Step("carry floating", 2, () -> {
            DevAutoTest.shot(mc, "102-carry-floating");
            logShape(mc, "floating");
            BlockSwarm swarm = swarm(mc);
            // A missing swarm is not failed here, since the previous step already failed on it.
            if (swarm != null && swarm.spread() > 0.2f) DevAutoTest.fail("the floating block should have built up again");
        }));

        // Turning the view over several ticks draws the swarm out behind; track() measures it meanwhile.
        steps.add(new DevAutoTest.Step("carry sweep", 10, () -> {
            // 6 degrees a tick for 25 ticks turns the view 150 degrees in total.
            sweepRate = 6f;
            sweepTicks = 25;
            sweepExtent = 0f;
            sweepWake = 0f;
        }));
        steps.add(new DevAutoTest.Step("carry trail", 3, () -> DevAutoTest.shot(mc, "103a-carry-trail")));
        steps.add(new DevAutoTest.Step("carry trail 2", 3, () -> DevAutoTest.shot(mc, "103b-carry-trail")));
        steps.add(new DevAutoTest.Step("carry trail F5", 9, () -> {
            DevAutoTest.shot(mc, "103c-carry-trail");
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        }));
        steps.add(new DevAutoTest.Step("carry trail seen", 2, () -> {
            DevAutoTest.shot(mc, "103d-carry-trail-f5");
            DevAutoTest.log(String.format(Locale.ROOT,
                    "sweep: swarm drawn out to %.2f blocks, wake %.2f", sweepExtent, sweepWake));
            // The extent is the largest one seen during the sweep, not the current one.
            if (sweepExtent < 1.6f)
                DevAutoTest.fail("the swarm should be drawn out into a trail while the view sweeps");
        }));
        // Frames of the trail catching back up.
        for (int i = 0; i < 4; i++) {
            String name = "104" + (char) ('a' + i);
            steps.add(new DevAutoTest.Step("carry catch up " + name, 3,
                    () -> DevAutoTest.shot(mc, name + "-carry-catch-up")));
        }

        // Back to first person, with time for the swarm to settle before it is measured.
        steps.add(new DevAutoTest.Step("carry rest", 20, () -> mc.options.setCameraType(CameraType.FIRST_PERSON)));

        steps.add(new DevAutoTest.Step("carry rebuilt", 2, () -> {
            DevAutoTest.shot(mc, "105-carry-rebuilt");
            logShape(mc, "rebuilt");
            BlockSwarm swarm = swarm(mc);
            // Passes only if the swarm exists, no voxel is more than 0.2 from its place, and the
            // extent is at most 1.3.
            if (swarm == null || swarm.spread() > 0.2f || swarm.extent() > 1.3f)
                DevAutoTest.fail("once the view stops, the block should build up again");
        }));

        // Pressing carry again sets the block down.
        steps.add(new DevAutoTest.Step("carry set down", 1, () -> {
            DevAutoTest.log("setting down, carry " + carryState(mc));
            DevAutoTest.press(KeyBindings.CARRY);
        }));
        // Frames of the block settling.
        for (int i = 0; i < 6; i++) {
            String name = "106" + (char) ('a' + i);
            steps.add(new DevAutoTest.Step("carry settle " + name, 3,
                    () -> DevAutoTest.shot(mc, name + "-carry-settle")));
        }
        steps.add(new DevAutoTest.Step("carry settled", 30, () -> {
            BlockCarrier.Preview preview = LocalPower.carryPreview(mc);
            // Any preview still showing after the set-down is a failure.
            if (preview != null) DevAutoTest.fail("no preview after setting down");
        }));
        steps.add(new DevAutoTest.Step("carry placed", 2, () -> {
            DevAutoTest.shot(mc, "107-carry-placed");
            setDown = findTable(mc);
            DevAutoTest.log("table now at " + (setDown != null ? setDown.toShortString() : "nowhere")
                    + ", swarm " + (swarm(mc) != null));
            // Finding the table still at its original position counts as a failure too.
            if (setDown == null || setDown.equals(table)) DevAutoTest.fail("the table should have been set down elsewhere");
            if (swarm(mc) != null) DevAutoTest.fail("the swarm should have handed over to the real block");
        }));

        steps.add(new DevAutoTest.Step("carry again", 4, () -> {
            // Aims at where the table was set down so the second carry takes it from there.
            if (setDown != null) lookAt(mc, Vec3.atCenterOf(setDown));
            DevAutoTest.press(KeyBindings.CARRY);
        }));
        steps.add(new DevAutoTest.Step("carry take again", 25, () -> DevAutoTest.press(mc.options.keyUse)));
        // Turn away, then a left click puts the table back where it was taken from.
        steps.add(new DevAutoTest.Step("carry move", 10, () -> mc.player.setYRot(mc.player.getYRot() - 40)));
        // The left click comes after a 40 degree turn away from the table.
        steps.add(new DevAutoTest.Step("carry put back", 3, () -> DevAutoTest.press(mc.options.keyAttack)));
        steps.add(new DevAutoTest.Step("carry going back", 2, () -> DevAutoTest.shot(mc, "108-carry-going-back")));
        steps.add(new DevAutoTest.Step("carry back", 40, () -> {}));
        steps.add(new DevAutoTest.Step("carry is back", 2, () -> {
            DevAutoTest.shot(mc, "109-carry-back");
            // The put-back target is setDown, where the second carry took the table from, not the
            // original wall position.
            boolean back = setDown != null && mc.level.getBlockState(setDown).is(Blocks.CRAFTING_TABLE);
            DevAutoTest.log("put back: " + back + ", swarm " + (swarm(mc) != null));
            if (!back) DevAutoTest.fail("a left click should put the table back where it was taken from");
        }));

        // Bedrock is previewed, but not allowed to be carried.
        steps.add(new DevAutoTest.Step("carry bedrock clear", 2, () -> {
            // Clearing the area also erases the bedrock from the wall step, so it is set again at
            // the same spot, three blocks west and three south of the base.
            DevGame.command(mc, fill(base.offset(-6, 0, -6), base.offset(8, 4, 6), "air"));
            DevGame.command(mc, String.format(Locale.ROOT, "setblock %d %d %d minecraft:bedrock",
                    base.getX() - 3, base.getY(), base.getZ() + 3));
        }));
        steps.add(new DevAutoTest.Step("carry bedrock", 4, () -> {
            lookAt(mc, Vec3.atCenterOf(base.offset(-3, 0, 3)));
            DevAutoTest.press(KeyBindings.CARRY);
        }));
        steps.add(new DevAutoTest.Step("carry bedrock preview", 2, () -> {
            DevAutoTest.shot(mc, "110-carry-denied");
            BlockCarrier.Preview preview = LocalPower.carryPreview(mc);
            DevAutoTest.log("bedrock preview: " + (preview != null
                    ? preview.pos().toShortString() + " allowed " + preview.allowed() : "none")
                    + ", bedrock " + base.offset(-3, 0, 3).toShortString());
            if (preview == null || preview.allowed()) DevAutoTest.fail("bedrock should be previewed as not allowed");
            // CARRY is pressed again after the check, pairing with the press in the previous step.
            DevAutoTest.press(KeyBindings.CARRY);
        }));

        // Carrying and pouring water.
        water(mc, steps);

        steps.add(new DevAutoTest.Step("carry end", 5, () -> DevGame.hideGui(mc, false)));
        return steps;
    }

    // ===== Water =====================================================================

    // The water sources the preview chose, where they were poured, and how many sources were there before.
    private static List<BlockPos> waterCells = List.of();
    private static BlockPos pourAt = BlockPos.ZERO;
    private static int sourcesBefore;

    /**
     * The pool corners live in an array because the lambdas cannot assign a captured local. The
     * pool spans x and z from -5 to -2 and y from -2 to -1 relative to the base, 32 cells below
     * the cleared box's floor.
     */
    private static void water(Minecraft mc, List<DevAutoTest.Step> steps) {
        // A pool of two 4x4 layers of water to take the sources from.
        BlockPos[] pool = new BlockPos[2];
        steps.add(new DevAutoTest.Step("carry water pool", 20, () -> {
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            pool[0] = base.offset(-5, -2, -5);
            pool[1] = base.offset(-2, -1, -2);
            DevGame.command(mc, fill(pool[0], pool[1], "water"));
        }));
        steps.add(new DevAutoTest.Step("carry water aim", 4, () -> {
            // Aims 0.3 above the centre of a cell in the pool's upper layer.
            lookAt(mc, Vec3.atCenterOf(base.offset(-3, -1, -3)).add(0, 0.3, 0));
            DevAutoTest.press(KeyBindings.CARRY);
        }));
        // Scrolling the wheel chooses more water sources.
        steps.add(new DevAutoTest.Step("carry water wheel", 2, () -> {
            // Four wheel steps of +1; the preview check after them expects 8 chosen sources.
            for (int i = 0; i < 4; i++) LocalPower.onWheel(mc, 1);
        }));
        steps.add(new DevAutoTest.Step("carry water preview", 2, () -> {
            DevAutoTest.shot(mc, "111-water-preview");
            BlockCarrier.Preview preview = LocalPower.carryPreview(mc);
            DevAutoTest.log("water preview: " + (preview != null
                    ? preview.cells().size() + " sources, " + preview.skin().count + " tiles, allowed "
                    + preview.allowed() : "none"));
            if (preview == null || preview.cells().size() != 8 || !preview.allowed())
                DevAutoTest.fail("the wheel should choose 8 water sources");
            // The cells are kept whenever a preview exists, even if the check failed; without a
            // preview the list stays empty, so the gone-count check below fails.
            if (preview != null) waterCells = preview.cells();
        }));

        steps.add(new DevAutoTest.Step("carry water take", 1, () -> DevAutoTest.press(mc.options.keyUse)));
        for (int i = 0; i < 6; i++) {
            String name = "112" + (char) ('a' + i);
            steps.add(new DevAutoTest.Step("carry water lift " + name, 2, () -> {
                DevAutoTest.shot(mc, name + "-water-lift");
                // On the second frame, check that the chosen sources have left the level.
                if (name.endsWith("b")) {
                    // A cell counts as gone if it holds anything other than water or only flowing
                    // water.
                    long gone = waterCells.stream().filter(p -> !mc.level.getBlockState(p).is(Blocks.WATER)
                            || !mc.level.getFluidState(p).isSource()).count();
                    DevAutoTest.log("water sources taken out of the level: " + gone + " of " + waterCells.size());
                    // Only a count of zero fails; a partial removal is just logged.
                    if (gone == 0) DevAutoTest.fail("the server did not take the water");
                }
            }));
        }
        steps.add(new DevAutoTest.Step("carry water gathered", 30, () -> {}));
        steps.add(new DevAutoTest.Step("carry water drop", 2, () -> {
            DevAutoTest.shot(mc, "113-water-drop");
            logShape(mc, "water drop");
            BlockSwarm swarm = swarm(mc);
            if (swarm == null || !swarm.isWater()) DevAutoTest.fail("no water swarm");
        }));

        // Sweeping the view the other way should stream the water out behind.
        steps.add(new DevAutoTest.Step("carry water sweep", 8, () -> {
            // -7 degrees for 20 ticks turns the view 140 degrees, the other way from the table's
            // sweep.
            sweepRate = -7f;
            sweepTicks = 20;
            sweepExtent = 0f;
            sweepWake = 0f;
        }));
        steps.add(new DevAutoTest.Step("carry water stream", 3, () -> DevAutoTest.shot(mc, "114a-water-stream")));
        steps.add(new DevAutoTest.Step("carry water stream F5", 10, () -> {
            DevAutoTest.shot(mc, "114b-water-stream");
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        }));
        steps.add(new DevAutoTest.Step("carry water stream seen", 2, () -> {
            DevAutoTest.shot(mc, "114c-water-stream-f5");
            DevAutoTest.log(String.format(Locale.ROOT,
                    "water sweep: drawn out to %.2f blocks, wake %.2f", sweepExtent, sweepWake));
            BlockSwarm swarm = swarm(mc);
            // The required extent is the drop's diameter plus one block; a radius of 0.8 needs
            // 2.6, and with no swarm the bar falls to 1.
            float drop = swarm != null ? swarm.waterRadius() * 2f : 0f;
            if (sweepExtent < drop + 1f)
                DevAutoTest.fail("the water should stream out while the view sweeps");
        }));
        // Frames of the water sloshing.
        for (int i = 0; i < 3; i++) {
            String name = "115" + (char) ('a' + i);
            steps.add(new DevAutoTest.Step("carry water slosh " + name, 4,
                    () -> DevAutoTest.shot(mc, name + "-water-slosh")));
        }
        steps.add(new DevAutoTest.Step("carry water rest", 25, () -> mc.options.setCameraType(CameraType.FIRST_PERSON)));
        steps.add(new DevAutoTest.Step("carry water still", 2, () -> {
            DevAutoTest.shot(mc, "116-water-still");
            logShape(mc, "water at rest");
            BlockSwarm swarm = swarm(mc);
            // Fails if the extent exceeds 2.6 radii plus 0.3; a radius of 1 allows up to 2.9.
            if (swarm == null || swarm.extent() > swarm.waterRadius() * 2.6f + 0.3f)
                DevAutoTest.fail("once the view stops, the water should gather into a drop");
        }));

        // Pour the water around the player, counting the sources there first.
        steps.add(new DevAutoTest.Step("carry water pour", 1, () -> {
            pourAt = mc.player.blockPosition();
            // Sources are counted before the press, so the later difference counts only what the
            // pour added.
            sourcesBefore = countSources(mc, pourAt);
            DevAutoTest.press(KeyBindings.CARRY);
        }));
        for (int i = 0; i < 6; i++) {
            String name = "117" + (char) ('a' + i);
            steps.add(new DevAutoTest.Step("carry water pouring " + name, 3,
                    () -> DevAutoTest.shot(mc, name + "-water-pour")));
        }
        steps.add(new DevAutoTest.Step("carry water poured", 40, () -> {}));
        steps.add(new DevAutoTest.Step("carry water placed", 2, () -> {
            DevAutoTest.shot(mc, "118-water-poured");
            // Some poured sources may only refill the pool, so not all 8 need to show up as new ones.
            int poured = countSources(mc, pourAt) - sourcesBefore;
            DevAutoTest.log("water sources poured around the player: " + poured
                    + ", swarm " + (swarm(mc) != null));
            // A gain of at least 6 passes, allowing two of the 8 sources to land on cells that
            // already held a source.
            if (poured < 6) DevAutoTest.fail("the 8 water sources should have been poured (some may refill the pool)");
            if (swarm(mc) != null) DevAutoTest.fail("the water swarm should have melted into the water");
        }));
    }

    /**
     * Scans a 21 by 9 by 21 box (3969 cells) centred on around and counts cells that are water
     * blocks with a source fluid state.
     */
    private static int countSources(Minecraft mc, BlockPos around) {
        int count = 0;
        for (BlockPos p : BlockPos.betweenClosed(around.offset(-10, -4, -10), around.offset(10, 4, 10)))
            if (mc.level.getBlockState(p).is(Blocks.WATER) && mc.level.getFluidState(p).isSource()) count++;
        return count;
    }

    @Nullable
    private static BlockSwarm swarm(Minecraft mc) {
        CarryStages carry = CarriedBlocks.get(mc.player.getId());
        return carry != null ? carry.swarm() : null;
    }

    private static String carryState(Minecraft mc) {
        PlayerForm form = Forms.get(mc.player.getId());
        // Reports the carry the player's form wants, or "none" when there is no form or no carry.
        return form != null && form.wanted().carry() != null ? form.wanted().carry().toString() : "none";
    }

    /**
     * Logs the swarm's voxel count, spread, extent and wake under the given label, or a no-swarm
     * line.
     */
    private static void logShape(Minecraft mc, String when) {
        BlockSwarm swarm = swarm(mc);
        if (swarm == null) { DevAutoTest.log(when + ": no swarm"); return; }
        DevAutoTest.log(String.format(Locale.ROOT,
                "%s: %d voxels, farthest from its place %.3f, extent %.2f, wake %.2f",
                when, swarm.size, swarm.spread(), swarm.extent(), swarm.wake));
    }

    /**
     * betweenClosed reuses one mutable position while iterating, so the hit is copied with
     * immutable before it is returned.
     */
    @Nullable
    private static BlockPos findTable(Minecraft mc) {
        // The search box reaches one block past the cleared area on every side but +x, and one
        // block below it. The first table in iteration order wins.
        for (BlockPos p : BlockPos.betweenClosed(base.offset(-7, -1, -7), base.offset(8, 4, 7)))
            if (mc.level.getBlockState(p).is(Blocks.CRAFTING_TABLE)) return p.immutable();
        return null;
    }

    /**
     * Sets yaw and pitch so the eye looks straight at target. The yaw is atan2(dz, dx) converted
     * to degrees minus 90, which suits a convention where yaw 0 faces +z. A target due east (dx 1,
     * dz 0) gives 0 - 90 = -90, the same yaw as the teleport. Pitch is negative when the target is
     * above the eye.
     */
    private static void lookAt(Minecraft mc, Vec3 target) {
        Vec3 eye = mc.player.getEyePosition();
        double dx = target.x - eye.x, dy = target.y - eye.y, dz = target.z - eye.z;
        float yaw = (float) (Mth.atan2(dz, dx) * 57.2957763671875) - 90f;
        float pitch = (float) (-Mth.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * 57.2957763671875);
        mc.player.setYRot(yaw);
        mc.player.setXRot(pitch);
        // Set the previous rotation too, so the view does not interpolate from the old one.
        mc.player.yRotO = yaw;
        mc.player.xRotO = pitch;
    }

    /**
     * Builds a vanilla fill command between the two corners for the named block, prefixed with
     * minecraft:.
     */
    private static String fill(BlockPos from, BlockPos to, String block) {
        return String.format(Locale.ROOT, "fill %d %d %d %d %d %d minecraft:%s",
                from.getX(), from.getY(), from.getZ(), to.getX(), to.getY(), to.getZ(), block);
    }
}
