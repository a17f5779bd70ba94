/*
 * Runs one smother from request to kill in a started game. The local client sends a power state
 * naming a target entity, the server ticks, and the test reads the grip modifier, the player's
 * box, the bite timing, the kill and the learned form. A zombie out of reach is tried first, so
 * the range check shows before a grip succeeds. Each smother call is one payload followed by one
 * tick.
 */
package fr.jallarex.power;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import fr.jallarex.JallaRex;
import fr.jallarex.network.JallaRexNetwork;
import fr.jallarex.network.PowerState;
import fr.jallarex.network.PowerStatePayload;
import fr.jallarex.server.SkillProgress;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInGame;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J7: a swarm smothering a mob grips, disarms and bites it, and learns its form from the kill, which he is told. */
class SmotherTest {

    @Test
    void gripsBitesEvery40TicksAndLearnsTheKilledForm(@TempDir Path dir) throws Exception {
        StandInGame game = StandInGame.start(dir);
        game.command("/jallarex skills @s grant all");
        ServerPlayer dev = game.serverPlayer;
        // Both zombies stand on the surface at z 0.5; the far one at x 7.5 is beyond the grab
        // range and the near one at 0.9 is within it.
        Zombie far = zombie(game, 7.5), near = zombie(game, 0.9);
        // Three health makes the trace exact: the first bite takes two and leaves 1.0, and the
        // second bite kills.
        near.setHealth(3.0F);

        // Out of grab range: no grip.
        smother(game, far.getId());
        assertNull(far.getAttribute(Attributes.MOVEMENT_SPEED).getModifier(JallaRex.id("mob_smothered")));

        // In range: slowed at once, the small box, never pushed by the mob it overlaps, and its
        // attacks on him come to nothing.
        smother(game, near.getId());
        assertNotNull(near.getAttribute(Attributes.MOVEMENT_SPEED).getModifier(JallaRex.id("mob_smothered")));
        assertEquals(0.5F, dev.getBbWidth());
        // No bite yet after 39 more ticks; the next tick brings the first one.
        game.tick(39);
        assertEquals(3.0F, near.getHealth(), "no bite before 40 ticks");
        assertEquals(20.0F, dev.getHealth(), "a held mob cannot attack");
        assertEquals(Vec3.ZERO, dev.getDeltaMovement(), "a smothering swarm is not pushed");
        game.tick();
        assertEquals(1.0F, near.getHealth());
        // A bite alone does not teach the form; only the kill does.
        assertFalse(SkillProgress.INSTANCE.forms(dev).contains("minecraft:zombie"));
        // Forty more ticks bring the second bite, which takes the last point.
        game.tick(40);
        assertFalse(near.isAlive());
        assertTrue(SkillProgress.INSTANCE.forms(dev).contains("minecraft:zombie"));
        assertEquals(Component.translatable("jallarex.msg.form_learned", EntityTypes.ZOMBIE.getDescription()).getString(),
                game.minecraft.gui.hud.overlayMessage().getString(), "his action bar tells him");
        // The release is checked one tick after the kill.
        game.tick();
        assertNull(near.getAttribute(Attributes.MOVEMENT_SPEED).getModifier(JallaRex.id("mob_smothered")), "released");
    }

    /**
     * The zombie is created with the TRIGGERED reason at the given x and z 0.5, then added as a
     * fresh entity so the server ticks it.
     */
    private static Zombie zombie(StandInGame game, double x) {
        Zombie zombie = EntityTypes.ZOMBIE.create(game.serverLevel, EntitySpawnReason.TRIGGERED);
        zombie.setPos(x, StandInGame.SURFACE_Y, 0.5);
        game.serverLevel.addFreshEntity(zombie);
        return zombie;
    }

    /**
     * Sends a state with the swarm flag on and the target id in the slot where other tests pass -1
     * for none, then ticks once so the server handles it.
     */
    private static void smother(StandInGame game, int id) {
        JallaRexNetwork.sendToServer(new PowerStatePayload(new PowerState(true, null, false, null, null, false, false, null, id, false)));
        game.tick();
    }
}
