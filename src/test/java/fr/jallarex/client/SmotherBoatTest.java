/*
 * Checks two swarm powers end to end: holding attack on a mob rides it until another attack, or a
 * hit after a short grace, lets go; and a swarm seated on water is given a boat it rides until a
 * new crouch ends the swarm. Keys are held with setDown or tapped with click, and the game is
 * ticked so the client's request reaches the server and its answer comes back. The checks read the
 * client's LocalPower, the server's ServerPowerStates, a movement-speed modifier on the gripped
 * mob, the player's box width, the vehicles on both sides, and the last rendered frame.
 */
package fr.jallarex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import fr.jallarex.JallaRex;
import fr.jallarex.ability.Ability;
import fr.jallarex.client.power.BoatRide;
import fr.jallarex.client.power.LocalPower;
import fr.jallarex.power.WaterWalk;
import fr.jallarex.server.ServerPowerStates;

import net.minecraft.client.KeyMapping;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.StandInGame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J28: holding attack on a mob rides it until an attack or a hit lets go. J29: the swarm seated on water takes a boat. */
class SmotherBoatTest {
    private static final int Y = StandInGame.SURFACE_Y;

    private StandInGame game;

    @AfterEach
    void leave() {
        game.logout(game.serverPlayer);
    }

    private void start(Path dir, boolean tree) throws Exception {
        game = StandInGame.start(dir);
        // False lets every power work unbought; true is what makes the locked case in the second
        // test possible.
        game.command("jallarex skilltree " + tree);
        game.tick();
    }

    private void press(KeyMapping key, int ticks) {
        // One press of the key's bound input, then the ticks for client and server to act on it.
        KeyMapping.click(key.getKey());
        game.tick(ticks);
    }

    private void assertMessage(String key, Object... args) {
        assertEquals(Component.translatable(key, args).getString(), game.minecraft.gui.hud.overlayMessage().getString());
    }

    /** A zombie on the server at {@code z}, mirrored to the client at the next tick. */
    private Zombie zombie(double z) {
        // The caller picks z: 2.0 puts the zombie ahead of the crosshair, 0.5 keeps it nearer, to
        // deal blows.
        Zombie zombie = EntityTypes.ZOMBIE.create(game.serverLevel, EntitySpawnReason.TRIGGERED);
        zombie.setPos(0.5, Y, z);
        game.serverLevel.addFreshEntity(zombie);
        game.tick();
        return zombie;
    }

    /** Holds the attack key on what the crosshair is on for half a second. */
    private void holdAttack() {
        // Held with setDown rather than clicked, since the ride needs a hold; 11 ticks at 20 per
        // second is 0.55 s.
        game.minecraft.options.keyAttack.setDown(true);
        game.tick(11);
        game.minecraft.options.keyAttack.setDown(false);
    }

    private static boolean gripped(Zombie zombie) {
        // The server marks a gripped mob with a movement-speed modifier of this id, so its
        // presence means gripped and its absence released.
        return zombie.getAttribute(Attributes.MOVEMENT_SPEED).getModifier(JallaRex.id("mob_smothered")) != null;
    }

    @Test
    void holdingAttackOnAMobRidesItAndAnAttackLetsGo(@TempDir Path dir) throws Exception {
        start(dir, false);
        // Twenty ticks let the swarm come on before the zombie appears.
        press(KeyBindings.TOGGLE_FORM, 20);
        Zombie zombie = zombie(2.0);
        // At 35 degrees down the crosshair is on the zombie two blocks ahead.
        game.player.setXRot(35);
        holdAttack();
        assertMessage("jallarex.msg.smother_on", EntityTypes.ZOMBIE.getDescription());
        // The client knows the ridden mob's id as soon as the hold ends; the server's record
        // follows two ticks later.
        assertEquals(zombie.getId(), LocalPower.smothering());
        game.tick(2);
        assertEquals(zombie.getId(), ServerPowerStates.get(game.serverPlayer).smother());
        assertTrue(gripped(zombie), "the server grips the mob");
        // While riding, the player's width narrows from 0.6 to 0.5, and goes back to 0.6 on
        // release.
        assertEquals(0.5F, game.player.getBbWidth(), 1e-6);

        // A single attack click while riding lets go within three ticks.
        press(game.minecraft.options.keyAttack, 3);
        assertMessage("jallarex.msg.smother_off");
        // -1 is the value smothering() gives when nothing is ridden.
        assertEquals(-1, LocalPower.smothering());
        assertFalse(gripped(zombie), "released");
        assertEquals(0.6F, game.player.getBbWidth(), 1e-6);
    }

    @Test
    void aLockedSmotherDoesNotRideAndAHitLetsGo(@TempDir Path dir) throws Exception {
        start(dir, true);
        // Only the swarm is granted, so the smother stays locked and the hold gets the locked
        // message naming it.
        game.command("jallarex skills @s grant swarm");
        game.tick();
        press(KeyBindings.TOGGLE_FORM, 20);
        Zombie zombie = zombie(2.0);
        game.player.setXRot(35);
        holdAttack();
        assertMessage("jallarex.msg.ability_locked", Component.translatable(Ability.SMOTHER.nameKey()));
        assertEquals(-1, LocalPower.smothering());

        // Bought, the ride holds through a blow in its first half second; a blow after that ends it.
        game.command("jallarex skills @s grant smother");
        // The tick carries the purchase to the client before the hold is tried again.
        game.tick();
        holdAttack();
        Zombie other = zombie(0.5);
        // This blow falls in the ride's opening half second and is ignored: nine ticks later the
        // same zombie is still ridden.
        other.doHurtTarget(game.serverLevel, game.serverPlayer);
        game.tick(9);
        assertEquals(zombie.getId(), LocalPower.smothering());
        // By now the grace has passed, so this second blow ends the ride within two ticks.
        other.doHurtTarget(game.serverLevel, game.serverPlayer);
        game.tick(2);
        assertMessage("jallarex.msg.smother_off");
        assertEquals(-1, LocalPower.smothering());
    }

    @Test
    void crouchingInWaterSeatsTheSwarmWhichTakesABoatAndACrouchEndsIt(@TempDir Path dir) throws Exception {
        start(dir, false);
        // A 7 by 7 layer of water, x and z from -3 to 3, one block below the shared height.
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(-3, Y - 1, -3), new BlockPos(3, Y - 1, 3))) {
            game.serverLevel.setBlock(pos, Blocks.WATER.defaultBlockState(), 3);
        }
        // Inside the water layer, so isInWater holds before the crouch.
        game.player.setPos(0.5, Y - 1, 0.5);
        game.tick();
        assertTrue(game.player.isInWater());

        // Crouching in the water with the use key turns the swarm on, which does not dive while he crouches.
        game.minecraft.options.keyShift.setDown(true);
        // Shift is held a tick ahead so the crouch is in force when use is clicked.
        game.tick();
        press(game.minecraft.options.keyUse, 3);
        assertMessage("jallarex.msg.on");
        // Letting go of shift lets the swarm rise during the next 20 ticks.
        game.minecraft.options.keyShift.setDown(false);
        game.tick(20);

        // Risen to the surface, it sits on the water, then asks for the boat and boards it.
        double surface = Y - 1 + 8 / 9.0;
        game.player.setPos(0.5, surface, 0.5);
        game.tick(3);
        // Seated on both sides within three ticks.
        assertTrue(WaterWalk.isSeated(game.player));
        assertTrue(WaterWalk.isSeated(game.serverPlayer));
        // Fifteen more ticks let the client's boat request reach the server, which mounts the
        // player on a boat.
        game.tick(15);
        assertTrue(ServerPowerStates.get(game.serverPlayer).boat());
        Boat boat = assertInstanceOf(Boat.class, game.serverPlayer.getVehicle());
        assertEquals(boat.getId(), game.player.getVehicle().getId(), "his client rides the boat's copy");
        assertTrue(BoatRide.riding());
        // No draw submitted in the last frame uses a vanilla boat texture path.
        assertTrue(game.lastFrame.submits.stream().noneMatch(s -> s.type().toString().contains("textures/entity/boat/")),
                "the swarm draws the boat; the vanilla one stays hidden");

        // A fresh crouch ends the swarm, and with it the boat.
        game.minecraft.options.keyShift.setDown(true);
        game.tick(3);
        assertMessage("jallarex.msg.off");
        assertNull(game.serverPlayer.getVehicle());
        assertTrue(boat.isRemoved());
        assertNull(game.player.getVehicle());
        assertNull(game.clientLevel.getEntity(boat.getId()));
    }
}
