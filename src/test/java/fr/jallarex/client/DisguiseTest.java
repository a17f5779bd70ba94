/*
 * Checks the disguise key in swarm form. A held block turns the swarm into that block at the
 * player's cell. A water bucket instead shows a puddle over the cells FluidSpread predicts,
 * without placing any water. Each case compares the action-bar message, the client form from Forms
 * and the disguise record the server keeps. The refusals (no block held, no ground under him, his
 * cell occupied) leave no wanted disguise. The puddle case also waits for the terrain rebuild that
 * draws the water among the built blocks.
 */
package fr.jallarex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import fr.jallarex.client.form.Forms;
import fr.jallarex.client.form.PlayerForm;
import fr.jallarex.network.Disguise;
import fr.jallarex.power.FluidSpread;
import fr.jallarex.server.ServerPowerStates;

import net.minecraft.client.KeyMapping;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.StandInGame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J22: the disguise key turns the swarm into the held block, or into a puddle for a water bucket. */
class DisguiseTest {
    private StandInGame game;

    /** Leaving the world drops the client's powers, so the next test starts human. */
    @AfterEach
    void leave() {
        game.logout(game.serverPlayer);
    }

    /** The world, off the skill tree, with the player already in swarm form. */
    private void startInSwarm(Path dir) throws Exception {
        game = StandInGame.start(dir);
        game.command("jallarex skilltree false");
        game.tick();
        // A single toggle press, then twenty ticks for the morph to finish.
        KeyMapping.click(KeyBindings.TOGGLE_FORM.getKey());
        game.tick(20);
    }

    private void assertMessage(String key, Object... args) {
        assertEquals(Component.translatable(key, args).getString(), game.minecraft.gui.hud.overlayMessage().getString());
    }

    private void disguiseKey(int ticks) {
        KeyMapping.click(KeyBindings.DISGUISE.getKey());
        game.tick(ticks);
    }

    private PlayerForm form() {
        return Forms.get(game.player.getId());
    }

    @Test
    void theHeldBlockBecomesASolidDisguise(@TempDir Path dir) throws Exception {
        startInSwarm(dir);
        game.player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.GRASS_BLOCK));
        disguiseKey(1);
        assertMessage("jallarex.msg.disguise_on", Blocks.GRASS_BLOCK.getName());
        // Thirty ticks let the request reach the server and the form settle into the block.
        game.tick(30);
        Disguise disguise = ServerPowerStates.get(game.serverPlayer).disguise();
        // The server holds the player's own block cell and the block's default state.
        assertEquals(new Disguise(game.player.blockPosition(), Blocks.GRASS_BLOCK.defaultBlockState()), disguise);
        assertTrue(form().isSolidBlock(), "formed into the block");
        assertTrue(form().disguiseShape().skin.count > 0, "the block skin gives the swarm its shape");
        // The box becomes one block tall, matching the block he imitates.
        assertEquals(1.0F, game.player.getBbHeight(), 1e-6);
        // Gravity is off so the player stays held in the disguised cell.
        assertTrue(game.player.isNoGravity(), "held in the cell");

        disguiseKey(1);
        assertMessage("jallarex.msg.disguise_off");
        game.tick(2);
        // Two ticks after the second press the server has cleared the disguise.
        assertNull(ServerPowerStates.get(game.serverPlayer).disguise());
    }

    @Test
    void aDisguiseNeedsABlockGroundAndRoom(@TempDir Path dir) throws Exception {
        startInSwarm(dir);
        // Nothing held yet, so the first refusal is for the missing block.
        disguiseKey(1);
        assertMessage("jallarex.msg.disguise_need_block");

        game.player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.GRASS_BLOCK));
        // Three blocks up there is nothing under him, so the ground check refuses.
        game.player.setPos(game.player.position().add(0, 3, 0));
        disguiseKey(1);
        assertMessage("jallarex.msg.disguise_no_ground");

        game.player.setPos(game.player.position().add(0, -3, 0));
        // Back down, stone fills his own cell, and a tick lets the client see it before the key is
        // pressed.
        game.serverLevel.setBlock(game.player.blockPosition(), Blocks.STONE.defaultBlockState(), 3);
        game.tick();
        disguiseKey(1);
        assertMessage("jallarex.msg.disguise_no_room");
        // A refusal leaves no wanted disguise, so nothing is ever sent to the server.
        assertNull(form().wanted().disguise());
    }

    @Test
    void aWaterBucketSpreadsAPuddleOverThePredictedCells(@TempDir Path dir) throws Exception {
        startInSwarm(dir);
        // A water bucket in the off hand is enough; the message names water, not a block.
        game.player.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.WATER_BUCKET));
        disguiseKey(1);
        assertMessage("jallarex.msg.fluid_on", Blocks.WATER.getName());
        game.tick(40);
        Disguise disguise = ServerPowerStates.get(game.serverPlayer).disguise();
        assertTrue(disguise.isFluid());
        BlockPos cell = game.player.blockPosition();
        assertEquals(cell, disguise.pos());
        assertNotNull(form().fluidSurface(), "a puddle, not a block");
        // The client runs the same prediction on its own level, so the puddle covers exactly those
        // cells.
        assertEquals(FluidSpread.predict(game.clientLevel, cell, FluidSpread.Rules.water()), form().fluidSurface().cells);
        // On flat open ground the water spreads beyond twenty cells; the count is in the message
        // to help when this fails.
        assertTrue(form().fluidSurface().cells.size() > 20, "spread on the flat ground: " + form().fluidSurface().cells.size());
        assertTrue(game.clientLevel.getBlockState(cell).isAir(), "the water is only shown, not placed");

        // Solid, it is drawn in the terrain once the sections under it are rebuilt with it and 100 ms have passed.
        game.tick(5);
        // The 100 ms wait is wall-clock time, not ticks, so a real sleep is needed between the
        // ticks.
        Thread.sleep(120);
        game.tick(6);
        assertTrue(form().fluidInTerrain());
        // The renderer's built blocks hold water at the cell, even though the level there is still
        // air.
        assertEquals(Blocks.WATER, game.minecraft.levelRenderer.builtBlocks.get(cell).getBlock());
    }
}
