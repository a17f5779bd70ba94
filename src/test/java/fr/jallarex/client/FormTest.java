/*
 * Follows the swarm form through its life from the toggle key. It checks the morph in to the SWARM
 * phase with voxels taken from the captured body, the morph out until the form is dropped, and the
 * crouch that folds it into a cube. It also checks the refusals when the ability is locked by the
 * skill tree or denied by the server. A gate added once to PlayerAbilities reads the static
 * swarmAllowed flag, so a test can deny the swarm by setting it. The server only applies the
 * change at its next poll, which is why the test waits POLL_TICKS after each change.
 */
package fr.jallarex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import fr.jallarex.ability.Ability;
import fr.jallarex.client.form.Forms;
import fr.jallarex.client.form.PlayerForm;
import fr.jallarex.client.swarm.MorphPhase;
import fr.jallarex.server.PlayerAbilities;
import fr.jallarex.server.ServerPowerStates;

import net.minecraft.client.KeyMapping;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.StandInGame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J20 and J21: the toggle key morphs the local player into the swarm and back, crouching folds it into a cube. */
class FormTest {
    /** Whether the server lets the swarm through: a gate of its ability chain, which a test closes. */
    private static boolean swarmAllowed = true;

    static {
        // Added in the static initializer, so the gate is registered once per class load, however
        // many tests run. It denies only SWARM, and only while the flag is false.
        PlayerAbilities.addGate((player, ability) -> swarmAllowed || ability != Ability.SWARM);
    }

    /**
     * The ability's translated name, which the locked and unavailable messages take as their
     * argument.
     */
    private static final Component SWARM = Component.translatable(Ability.SWARM.nameKey());

    private StandInGame game;

    /** Leaving the world drops the client's powers, so the next test starts human. */
    @AfterEach
    void leave() {
        game.logout(game.serverPlayer);
    }

    private StandInGame start(Path dir) throws Exception {
        game = StandInGame.start(dir);
        // One tick lets the server send its ability rules before any key is pressed.
        game.tick();
        return game;
    }

    /** The action bar shows the text of {@code key}. */
    private void assertMessage(String key, Object... args) {
        assertEquals(Component.translatable(key, args).getString(), game.minecraft.gui.hud.overlayMessage().getString());
    }

    private void press(KeyMapping key, int ticks) {
        KeyMapping.click(key.getKey());
        game.tick(ticks);
    }

    private PlayerForm form() {
        return Forms.get(game.player.getId());
    }

    @Test
    void toggleMorphsTheSwarmInAndOut(@TempDir Path dir) throws Exception {
        start(dir).command("jallarex skilltree false");
        press(KeyBindings.TOGGLE_FORM, 1);
        assertMessage("jallarex.msg.on");
        game.tick(20);
        // After twenty-one ticks the swarm state has reached the server.
        assertTrue(ServerPowerStates.get(game.serverPlayer).swarm(), "state reached the server");
        PlayerForm form = form();
        assertEquals(MorphPhase.SWARM, form.phase());
        // More than 500 voxels come from the captured body; the count is in the message for when
        // this fails.
        assertTrue(form.body().count > 500, "the captured body gives the voxels: " + form.body().count);
        // One swarm voxel per body voxel.
        assertEquals(form.body().count, form.swarm().size);
        assertTrue(form.hidesModel());

        press(KeyBindings.TOGGLE_FORM, 1);
        assertMessage("jallarex.msg.off");
        // The phase turns to MORPH_OUT right at the key press, before any further tick.
        assertEquals(MorphPhase.MORPH_OUT, form.phase());
        game.tick(25);
        assertFalse(ServerPowerStates.get(game.serverPlayer).swarm());
        // Once the morph out finishes, Forms drops the entry, so the lookup gives null.
        assertNull(form(), "back to human, the form is dropped");
    }

    @Test
    void theSwarmNeedsItsAbility(@TempDir Path dir) throws Exception {
        // The skill tree is on by default: an unbought swarm is locked.
        start(dir);
        press(KeyBindings.TOGGLE_FORM, 1);
        assertMessage("jallarex.msg.ability_locked", SWARM);
        assertNull(form());

        // Off the tree, a server that refuses the swarm leaves it unavailable.
        game.command("jallarex skilltree false");
        swarmAllowed = false;
        // Waiting a full poll period lets the server run the gate and send the refusal before the
        // key is pressed.
        game.tick(PlayerAbilities.POLL_TICKS);
        press(KeyBindings.TOGGLE_FORM, 1);
        assertMessage("jallarex.msg.ability_unavailable", SWARM);
        assertNull(form());

        // Lost while worn, the swarm ends.
        swarmAllowed = true;
        game.tick(PlayerAbilities.POLL_TICKS);
        // Five ticks let the swarm request reach the server.
        press(KeyBindings.TOGGLE_FORM, 5);
        assertTrue(ServerPowerStates.get(game.serverPlayer).swarm());
        swarmAllowed = false;
        // One tick beyond the poll period, so the loss is found, sent, and acted on by the client,
        // which stops wanting the swarm.
        game.tick(PlayerAbilities.POLL_TICKS + 1);
        assertMessage("jallarex.msg.ability_unavailable", SWARM);
        assertFalse(form().wanted().swarm());
        assertFalse(ServerPowerStates.get(game.serverPlayer).swarm());
    }

    @Test
    void crouchingFoldsTheSwarmIntoACube(@TempDir Path dir) throws Exception {
        start(dir).command("jallarex skilltree false");
        press(KeyBindings.TOGGLE_FORM, 20);
        // setDown holds the key across ticks, unlike click, which counts a single press.
        game.minecraft.options.keyShift.setDown(true);
        game.tick(3);
        assertTrue(ServerPowerStates.get(game.serverPlayer).cube(), "cube state at the server");
        assertTrue(form().wanted().cube());
        // The cube is 0.9 on every side, and the server's box matches.
        assertEquals(0.9F, game.player.getBbWidth(), 1e-6);
        assertEquals(0.9F, game.player.getBbHeight(), 1e-6);
        assertEquals(0.9F, game.serverPlayer.getBbHeight(), 1e-6);
        game.tick(10);
        // After thirteen ticks in total, the fold into the cube is almost complete.
        assertTrue(form().cubeBlend() > 0.99F);

        game.minecraft.options.keyShift.setDown(false);
        game.tick(3);
        assertFalse(ServerPowerStates.get(game.serverPlayer).cube());
        // Releasing the crouch gives back the human height of 1.8.
        assertEquals(1.8F, game.player.getBbHeight(), 1e-6);
    }
}
