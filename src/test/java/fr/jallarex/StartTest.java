/*
 * Starts a whole game in a JUnit temp folder and checks what mod construction registered: nine
 * payload types, the mod's key mappings under a single category, a "jallarex" command node, and a
 * network transport on both the server and the client side. One tick then carries the server's
 * ability rules to the client, which must mark the single-player owner as admin.
 */
package fr.jallarex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import fr.jallarex.client.KeyBindings;
import fr.jallarex.client.ability.ClientAbilities;
import fr.jallarex.network.JallaRexNetwork;

import net.neoforged.fml.loading.StandInGame;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J0: the loader constructs the mod, which registers its payloads, keys, command and client setup. */
class StartTest {

    @Test
    void startRegistersEverythingAndTheFirstTickSyncs(@TempDir Path dir) throws Exception {
        // The world lives under the temp directory, which JUnit makes fresh for each test, so no
        // saved state leaks in.
        StandInGame game = StandInGame.start(dir);

        // An exact count, so adding or removing a payload type must change this number.
        assertEquals(9, game.payloads.size());
        assertEquals(KeyBindings.ALL, game.keys.mappings());
        assertEquals(java.util.List.of(KeyBindings.CATEGORY), game.keys.categories());
        assertNotNull(game.server.getCommands().getDispatcher().getRoot().getChild("jallarex"));
        assertTrue(JallaRexNetwork.hasMod(game.serverPlayer), "server transport set");
        assertTrue(JallaRexNetwork.serverHasMod(), "client transport set");

        // PlayerMixin runs PlayerAbilities.tick on the server; the receiver that client setup
        // installed takes the rules the server sends.
        game.tick();
        // Only true after the tick above, once the server has sent its rules to the client.
        assertTrue(ClientAbilities.admin(), "single-player owner is told he is admin");
    }
}
