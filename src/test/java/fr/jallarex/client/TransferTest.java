/*
 * Checks the swarm's transfer: a first press of the transfer key aims and previews a landing spot,
 * a second sends it, the server keeps a Transfer while the swarm flies, and on the client's
 * arrival report both copies of the player are moved there. Looking at nothing refuses the send,
 * while the attack key puts the aim away. Walking into a row of iron bars starts a squeeze whose
 * Transfer carries a passage and lands past the bars. State is read from LocalPower's preview, the
 * server's power state and the sent payloads.
 */
package fr.jallarex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import fr.jallarex.client.power.LocalPower;
import fr.jallarex.network.Transfer;
import fr.jallarex.network.TransferArrivalPayload;
import fr.jallarex.server.ServerPowerStates;

import net.minecraft.client.KeyMapping;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInGame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J23: the transfer key aims and sends the swarm flying to a spot; walking into bars squeezes it through. */
class TransferTest {
    private static final int Y = StandInGame.SURFACE_Y;

    private StandInGame game;

    /** Leaving the world drops the client's powers, so the next test starts human. */
    @AfterEach
    void leave() {
        game.logout(game.serverPlayer);
    }

    /** The world, off the skill tree, with the player already in swarm form at {@code at}, looking along +z. */
    private void startInSwarm(Path dir, Vec3 at) throws Exception {
        game = StandInGame.start(dir);
        game.command("jallarex skilltree false");
        // His client's move tells the server.
        game.player.setPos(at);
        game.tick();
        // Twenty ticks let the swarm come on before any test begins.
        press(KeyBindings.TOGGLE_FORM, 20);
    }

    private void assertMessage(String key, Object... args) {
        assertEquals(Component.translatable(key, args).getString(), game.minecraft.gui.hud.overlayMessage().getString());
    }

    private void press(KeyMapping key, int ticks) {
        KeyMapping.click(key.getKey());
        game.tick(ticks);
    }

    private Transfer transferAtServer() {
        // Null while no transfer is under way, which the cancel and arrival checks rely on.
        return ServerPowerStates.get(game.serverPlayer).transfer();
    }

    @Test
    void aimThenGoFliesTheSwarmThere(@TempDir Path dir) throws Exception {
        startInSwarm(dir, new Vec3(0.5, Y, 0.5));
        // Looking down at the ground, a few blocks ahead.
        game.player.setXRot(20);
        // The first press only aims; its message names the key to press again.
        press(KeyBindings.TRANSFER, 1);
        assertMessage("jallarex.msg.transfer_aim", KeyBindings.TRANSFER.getTranslatedKeyMessage());
        // A partial tick of 1.0 asks for the spot at the end of the current tick.
        Vec3 aimed = LocalPower.transferPreview(game.minecraft, 1.0F);
        assertNotNull(aimed, "the spot is previewed");
        // Aimed at the ground: y equals the ground height Y and z lies beyond 3.
        assertEquals(Y, aimed.y, 1e-6);
        assertTrue(aimed.z > 3, "ahead: " + aimed);

        // The second press sends the spot; two ticks let the server record it.
        press(KeyBindings.TRANSFER, 2);
        assertEquals(aimed, transferAtServer().pos(), "the destination reached the server");
        // The flight is not instant, so the player is still more than 3 blocks away.
        assertTrue(game.player.position().distanceTo(aimed) > 3, "still at the start while flying");
        // Sixty ticks cover the flight, after which the arrival payload must name the same spot.
        game.tick(60);
        assertTrue(game.sent.stream().anyMatch(p -> p instanceof TransferArrivalPayload arrival && arrival.transfer().pos().equals(aimed)),
            "the landing was reported");
        assertTrue(game.serverPlayer.position().distanceTo(aimed) < 1e-6, "the server moved him on arrival");
        assertTrue(game.player.position().distanceTo(aimed) < 1e-6, "and his client with him");
        assertNull(transferAtServer(), "the transfer is over");
    }

    @Test
    void nothingToAimAtAndTheAttackKeyCancels(@TempDir Path dir) throws Exception {
        startInSwarm(dir, new Vec3(0.5, Y, 0.5));
        game.player.setXRot(-90);
        // Straight up, the first press aims and the second finds no target, so nothing reaches the
        // server.
        press(KeyBindings.TRANSFER, 1);
        press(KeyBindings.TRANSFER, 1);
        assertMessage("jallarex.msg.transfer_no_target");
        assertNull(transferAtServer());

        // Still aiming: the attack key puts the aim away.
        game.player.setXRot(20);
        assertNotNull(LocalPower.transferPreview(game.minecraft, 1.0F));
        KeyMapping.click(game.minecraft.options.keyAttack.getKey());
        game.tick();
        assertNull(LocalPower.transferPreview(game.minecraft, 1.0F));
        // Five more ticks confirm the cancel sent no transfer.
        game.tick(5);
        assertNull(transferAtServer());
    }

    @Test
    void walkingIntoBarsSqueezesThrough(@TempDir Path dir) throws Exception {
        // A row of bars across the way, two high, and the player pressed against them.
        startInSwarm(dir, new Vec3(0.5, Y, 3.1));
        // Seven columns, x from -3 to 3, each two blocks high, Y and Y + 1.
        for (int x = -3; x <= 3; x++) {
            for (int y = Y; y < Y + 2; y++) game.serverLevel.setBlock(new BlockPos(x, y, 3), Blocks.IRON_BARS.defaultBlockState(), 3);
        }
        // One tick sends the new blocks to the client before walking.
        game.tick();
        // Holding forward for 8 ticks pushes the player into the bars and starts the squeeze.
        game.minecraft.options.keyUp.setDown(true);
        game.tick(8);
        game.minecraft.options.keyUp.setDown(false);
        Transfer squeeze = transferAtServer();
        assertNotNull(squeeze, "a squeeze started");
        // A passage marks a squeeze, as opposed to an aimed transfer.
        assertNotNull(squeeze.passage(), "through a passage");
        // Beyond 3.5625, which is 3 + 9/16, counts as past the bars in row z = 3.
        assertTrue(squeeze.pos().z > 3.5625, "past the bars: " + squeeze.pos());
        game.tick(60);
        assertTrue(game.player.getZ() > 3.5625, "through: " + game.player.position());
        assertEquals(game.serverPlayer.position(), game.player.position());
    }
}
