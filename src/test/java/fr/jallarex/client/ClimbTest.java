/*
 * Checks the climb key in swarm form. Turning it on shrinks the player to a 0.6 by 0.6 box on both
 * the client and the server, records climbing in the server's power state, and blends the body
 * into a blob. Turning it off restores the 1.8 height, and under a ceiling it moves the server
 * player down. A second test checks the refusals: climbing needs the swarm form, and needs a
 * connection that accepts the mod's payloads.
 */
package fr.jallarex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import fr.jallarex.client.form.Forms;
import fr.jallarex.client.power.LocalPower;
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

/** J24: the climb key makes the swarm a small crawling blob, and back. */
class ClimbTest {
    private static final int Y = StandInGame.SURFACE_Y;

    private StandInGame game;

    /** Leaving the world drops the client's powers, so the next test starts human. */
    @AfterEach
    void leave() {
        game.logout(game.serverPlayer);
    }

    private void start(Path dir) throws Exception {
        game = StandInGame.start(dir);
        game.command("jallarex skilltree false");
        game.tick();
    }

    private void assertMessage(String key, Object... args) {
        assertEquals(Component.translatable(key, args).getString(), game.minecraft.gui.hud.overlayMessage().getString());
    }

    private void press(KeyMapping key, int ticks) {
        KeyMapping.click(key.getKey());
        game.tick(ticks);
    }

    @Test
    void climbOnWithTheSmallBoxAndOff(@TempDir Path dir) throws Exception {
        start(dir);
        // Twenty ticks let the morph into the swarm finish before climbing.
        press(KeyBindings.TOGGLE_FORM, 20);
        press(KeyBindings.CLIMB, 1);
        assertMessage("jallarex.msg.climb_on");
        // Two ticks let the climb request reach the server and the changed size apply on both
        // sides.
        game.tick(2);
        assertTrue(ServerPowerStates.get(game.serverPlayer).climb(), "climbing at the server");
        assertEquals(0.6F, game.player.getBbHeight(), 1e-6);
        assertEquals(0.6F, game.player.getBbWidth(), 1e-6);
        // The server box must match the client's, or the two sides would disagree on collisions.
        assertEquals(0.6F, game.serverPlayer.getBbHeight(), 1e-6);
        game.tick(20);
        // The blend rises over the ticks, and after twenty more it is above 0.9.
        assertTrue(Forms.get(game.player.getId()).climbBlend() > 0.9F, "the body gathered into the blob");

        // Up under a ceiling (the stand-in applies no motion, so the test takes him there): his moves take the
        // server player along; climbing off there lowers him to where he can stand, and the server follows.
        game.serverLevel.setBlock(new BlockPos(0, Y + 2, 0), Blocks.STONE.defaultBlockState(), 3);
        // The 0.6 box then spans Y + 1.3 to Y + 1.9, just under the stone at Y + 2 and clear of
        // the ground, so he is not on ground.
        game.player.setPos(0.5, Y + 1.3, 0.5);
        game.tick(2);
        // An exact match: within two ticks the client's move has become the server player's
        // position.
        assertEquals(new Vec3(0.5, Y + 1.3, 0.5), game.serverPlayer.position());
        assertFalse(game.serverPlayer.onGround());
        press(KeyBindings.CLIMB, 1);
        assertMessage("jallarex.msg.climb_off");
        game.tick(2);
        assertFalse(ServerPowerStates.get(game.serverPlayer).climb());
        assertEquals(1.8F, game.player.getBbHeight(), 1e-6);
        // The asserted height is exact, so any change to how the server lowers him after climbing
        // off shows up here.
        assertEquals(Y + 0.4, game.serverPlayer.getY(), 1e-6);
    }

    @Test
    void climbingNeedsTheSwarmAndTheServerMod(@TempDir Path dir) throws Exception {
        start(dir);
        // Still human, so climbing is refused before any request is sent.
        press(KeyBindings.CLIMB, 1);
        assertMessage("jallarex.msg.climb_needs_swarm");

        // On a server without the mod (its connection takes none of the mod's payloads).
        game.player.connection.channels.clear();
        press(KeyBindings.TOGGLE_FORM, 20);
        press(KeyBindings.CLIMB, 1);
        assertMessage("jallarex.msg.climb_no_server");
        // The refusal leaves the local climb flag off, so nothing waits on an answer that cannot
        // come.
        assertFalse(LocalPower.climbing());
    }
}
