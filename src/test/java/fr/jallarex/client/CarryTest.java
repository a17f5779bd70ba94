/*
 * Drives the carry power through key presses, from aim to lift to set-down. The carry key first
 * shows a preview of the aimed block, the use key lifts that block or a chosen amount of water,
 * and a second carry press sets it down where the player now looks. The attack key instead returns
 * it to its origin. Each step is checked from several sides: the action-bar message, the client
 * preview from LocalPower, the carry record the server holds in ServerPowerStates, and the block
 * on both the server and the client level. Every test starts in swarm form with the skill tree
 * off, and leaves the world afterwards.
 */
package fr.jallarex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import fr.jallarex.client.power.BlockCarrier;
import fr.jallarex.client.power.LocalPower;
import fr.jallarex.network.CarriedBlock;
import fr.jallarex.server.ServerPowerStates;

import net.minecraft.client.KeyMapping;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.loading.StandInGame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J25: the carry key aims, the use key lifts the aimed block or water, the carry key sets it down elsewhere. */
class CarryTest {
    /**
     * Spawn stands at this height, so the ground block the tests aim at sits at Y - 1.
     */
    private static final int Y = StandInGame.SURFACE_Y;
    private static final BlockState GRASS = Blocks.GRASS_BLOCK.defaultBlockState();

    private StandInGame game;

    /** Leaving the world drops the client's powers, so the next test starts human. */
    @AfterEach
    void leave() {
        game.logout(game.serverPlayer);
    }

    /** The world, off the skill tree, with the player in swarm form at the spawn, looking down ahead of him. */
    private void startInSwarm(Path dir) throws Exception {
        game = StandInGame.start(dir);
        // With the skill tree off no ability has to be bought. The tick after it lets the new rule
        // reach the client.
        game.command("jallarex skilltree false");
        game.tick();
        // Twenty ticks let the morph into the swarm finish before any power is used.
        press(KeyBindings.TOGGLE_FORM, 20);
        // Yaw 0 with pitch 50 looks steeply down ahead, so the aim lands on the ground block at
        // (0, Y - 1, 1).
        look(0, 50);
    }

    private void look(float yRot, float xRot) {
        game.player.setYRot(yRot);
        game.player.setXRot(xRot);
    }

    private void assertMessage(String key, Object... args) {
        // Compares resolved strings, so both the translation key and every argument must match the
        // overlay text.
        assertEquals(Component.translatable(key, args).getString(), game.minecraft.gui.hud.overlayMessage().getString());
    }

    private void press(KeyMapping key, int ticks) {
        // The click queues a single press for the next client tick. The ticks after it give
        // packets time to reach the server and the answer time to come back.
        KeyMapping.click(key.getKey());
        game.tick(ticks);
    }

    private CarriedBlock carryAtServer() {
        return ServerPowerStates.get(game.serverPlayer).carry();
    }

    /** The block on both sides of the connection. */
    private void assertBlock(BlockState state, BlockPos pos) {
        // Both levels are checked, which shows the server made the change and the client was sent
        // it.
        assertEquals(state, game.serverLevel.getBlockState(pos), "server at " + pos);
        assertEquals(state, game.clientLevel.getBlockState(pos), "client at " + pos);
    }

    @Test
    void aimLiftCarryAndSetDownElsewhere(@TempDir Path dir) throws Exception {
        startInSwarm(dir);
        BlockPos aimed = new BlockPos(0, Y - 1, 1);
        press(KeyBindings.CARRY, 1);
        assertMessage("jallarex.msg.carry_aim", KeyBindings.CARRY.getTranslatedKeyMessage());
        BlockCarrier.Preview preview = LocalPower.carryPreview(game.minecraft);
        assertEquals(aimed, preview.pos());
        assertTrue(preview.allowed());
        assertTrue(preview.skin().count > 0, "the preview has the block's skin");

        // Four ticks cover the lift request going out and the block removal coming back.
        press(game.minecraft.options.keyUse, 4);
        assertMessage("jallarex.msg.carry_on", Blocks.GRASS_BLOCK.getName(), KeyBindings.CARRY.getTranslatedKeyMessage());
        assertEquals(aimed, carryAtServer().origin());
        // The cell is now air, so the block is held only in the server's carry record, with its
        // origin kept.
        assertBlock(Blocks.AIR.defaultBlockState(), aimed);

        // Turned west, the carry key sets it down on the ground there.
        look(90, 50);
        game.tick(10);
        // Sixty ticks cover the set-down, after which the server has no carry left.
        press(KeyBindings.CARRY, 60);
        BlockPos set = new BlockPos(-1, Y, 0);
        assertBlock(GRASS, set);
        assertBlock(Blocks.AIR.defaultBlockState(), aimed);
        assertNull(carryAtServer(), "the carry is over");
    }

    @Test
    void bedrockStaysAndTheAttackKeyPutsTheCarryBack(@TempDir Path dir) throws Exception {
        startInSwarm(dir);
        BlockPos aimed = new BlockPos(0, Y - 1, 1);
        // Flag 3 both updates neighbours and sends the change to clients, so the client sees
        // bedrock before the key is pressed.
        game.serverLevel.setBlock(aimed, Blocks.BEDROCK.defaultBlockState(), 3);
        press(KeyBindings.CARRY, 1);
        // The preview already refuses bedrock, and the lift then gives the unusable message and
        // starts no carry.
        assertFalse(LocalPower.carryPreview(game.minecraft).allowed());
        press(game.minecraft.options.keyUse, 4);
        assertMessage("jallarex.msg.carry_unusable");
        assertNull(carryAtServer());

        // Grass is put back, and a tick passes so the client sees it before the second lift.
        game.serverLevel.setBlock(aimed, GRASS, 3);
        game.tick();
        press(game.minecraft.options.keyUse, 4);
        assertBlock(Blocks.AIR.defaultBlockState(), aimed);
        look(90, 50);
        // He is turned west, away from the origin. The block reappearing at aimed therefore shows
        // the attack key returns the carry to where it came from, rather than setting it down
        // where he looks.
        press(game.minecraft.options.keyAttack, 1);
        assertMessage("jallarex.msg.carry_back");
        game.tick(60);
        assertBlock(GRASS, aimed);
        assertNull(carryAtServer());
    }

    @Test
    void theWheelSetsHowMuchWaterIsLiftedAndPoured(@TempDir Path dir) throws Exception {
        startInSwarm(dir);
        // A pond of nine sources ahead.
        for (int x = -1; x <= 1; x++) {
            // A 3 by 3 pond replaces the ground: x from -1 to 1, z from 1 to 3, at Y - 1.
            for (int z = 1; z <= 3; z++) game.serverLevel.setBlock(new BlockPos(x, Y - 1, z), Blocks.WATER.defaultBlockState(), 3);
        }
        game.tick();
        press(KeyBindings.CARRY, 1);
        // One wheel notch up sets the water amount to 5 of at most 16, and the preview then marks
        // five cells.
        game.minecraft.mouseHandler.onScroll(0L, 0.0, 1.0);
        assertMessage("jallarex.msg.carry_water_amount", 5, 16);
        assertEquals(5, LocalPower.carryPreview(game.minecraft).cells().size());
        int slot = game.player.getInventory().getSelectedSlot();

        press(game.minecraft.options.keyUse, 4);
        assertMessage("jallarex.msg.carry_water_on", 5, KeyBindings.CARRY.getTranslatedKeyMessage());
        // The carry takes the scroll, so the hotbar selection is left unchanged.
        assertEquals(slot, game.player.getInventory().getSelectedSlot(), "the wheel did not scroll the hotbar");
        int left = 0;
        for (int x = -1; x <= 1; x++) {
            for (int z = 1; z <= 3; z++) if (!game.clientLevel.getFluidState(new BlockPos(x, Y - 1, z)).isEmpty()) left++;
        }
        // Nine sources minus the five lifted leaves four.
        assertEquals(4, left, "five sources lifted");

        // Yaw 180 faces north (-z), so the water is poured behind the spawn, at (0, Y, -1).
        look(180, 50);
        game.tick(10);
        press(KeyBindings.CARRY, 60);
        assertNull(carryAtServer());
        assertFalse(game.serverLevel.getFluidState(new BlockPos(0, Y, -1)).isEmpty(), "poured behind him");
    }
}
