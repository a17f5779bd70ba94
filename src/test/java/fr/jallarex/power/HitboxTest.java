/*
 * Checks that each power gives the player its box of width, height and eye height, on the client
 * and the server. The cube is made through real key input; the block disguise, the wall climb and
 * the mob form are sent as the PowerState a client would send, each followed by a tick. assertBox
 * compares a player's current dimensions against an expected Hitbox.
 */
package fr.jallarex.power;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import fr.jallarex.client.KeyBindings;
import fr.jallarex.network.Disguise;
import fr.jallarex.network.JallaRexNetwork;
import fr.jallarex.network.MobForm;
import fr.jallarex.network.PowerState;
import fr.jallarex.network.PowerStatePayload;

import net.minecraft.client.KeyMapping;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.StandInGame;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J15: the box each power forces on the player, on the client and on the server. */
class HitboxTest {

    @Test
    void eachPowerForcesItsBox(@TempDir Path dir) throws Exception {
        StandInGame game = StandInGame.start(dir);
        game.command("/jallarex skilltree false");
        // Two ticks before the first key click.
        game.tick(2);

        // The cube, as a player makes it: the form key, then crouching. Both sides resize.
        KeyMapping.click(KeyBindings.TOGGLE_FORM.getKey());
        game.minecraft.options.keyShift.setDown(true);
        game.tick(3);
        assertBox(PowerHitbox.CUBE_HITBOX, game.player);
        assertBox(PowerHitbox.CUBE_HITBOX, game.serverPlayer);
        assertEquals(Pose.CROUCHING, game.serverPlayer.getPose(), "his crouch crosses to the server");
        game.minecraft.options.keyShift.setDown(false);
        game.tick(3);
        // Once the crouch is released, the server player returns to the standing height of 1.8.
        assertEquals(1.8F, game.serverPlayer.getBbHeight());

        // A block disguise, a climb and a mob form, each as the client sends it.
        Disguise stone = new Disguise(new BlockPos(0, StandInGame.SURFACE_Y, 0), Blocks.STONE.defaultBlockState());
        send(game, new PowerState(true, null, true, stone, null, false, false, null, -1, false));
        assertBox(PowerHitbox.BLOCK_HITBOX, game.serverPlayer);
        send(game, new PowerState(true, null, false, null, null, false, true, null, -1, false));
        assertBox(WallClimb.HITBOX, game.serverPlayer);
        // Width 0.4, height 0.7 and eye height 0.644; the expected box comes from hitbox() on
        // these values.
        MobForm chicken = new MobForm(1, EntityTypes.CHICKEN, List.of(), List.of(), 0.4F, 0.7F, 0.644F);
        send(game, new PowerState(true, null, false, null, chicken, false, false, null, -1, false));
        assertBox(chicken.hitbox(), game.serverPlayer);
    }

    private static void send(StandInGame game, PowerState state) {
        // The state is only applied on the server during the tick that follows.
        JallaRexNetwork.sendToServer(new PowerStatePayload(state));
        game.tick();
    }

    private static void assertBox(Hitbox expected, Player player) {
        // Hitbox is compared with equals, and the player's toString tells a client failure from a
        // server one.
        assertEquals(expected, new Hitbox(player.getBbWidth(), player.getBbHeight(), player.getEyeHeight()), player.toString());
    }
}
