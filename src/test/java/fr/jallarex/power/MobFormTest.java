/*
 * Checks what wearing a mob form changes on the server player, and how a mob treats him while
 * disguised. Both tests share one StandInGame and player made once in start, so each test resets
 * his position and ends in human form to keep the tests independent of order. wear builds a
 * MobForm from a type's dimensions, or none for the plain swarm, and send delivers the PowerState
 * and ticks once so the server applies it.
 */
package fr.jallarex.power;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import fr.jallarex.network.JallaRexNetwork;
import fr.jallarex.network.MobForm;
import fr.jallarex.network.PowerState;
import fr.jallarex.network.PowerStatePayload;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.StandInGame;

import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J11 and J16: what a worn mob form gives the player, and how mobs see him. */
class MobFormTest {

    private static final int Y = StandInGame.SURFACE_Y;

    @TempDir
    static Path dir;
    private static StandInGame game;
    private static ServerPlayer dev;
    /**
     * Raised on each wear, so successive forms never share an id.
     */
    private static int serial;

    @BeforeAll
    static void start() throws Exception {
        game = StandInGame.start(dir);
        game.command("/jallarex skilltree false");
        dev = game.serverPlayer;
    }

    @Test
    void theWornMobsTraitsComeAndGoWithTheForm() {
        // Put back at the start, since the other test may have moved him.
        dev.setPos(0.5, Y, 0.5);
        // A bat flies, and walks at the fastest speed a form gives.
        wear(EntityTypes.BAT);
        assertTrue(dev.getAbilities().mayfly);
        assertTrue(game.player.getAbilities().mayfly, "his client is sent the flight");
        // 0.2 against the human 0.1 checked further down.
        assertEquals(0.2, dev.getAttributeValue(Attributes.MOVEMENT_SPEED), 1.0E-6);

        // A blaze neither burns nor takes fall damage.
        wear(EntityTypes.BLAZE);
        dev.setRemainingFireTicks(40);
        dev.fallDistance = 10.0;
        dev.setOnGround(true);
        game.tick(41);
        // After 41 ticks of fire and a ten-block fall he still has full health, 20.
        assertEquals(20.0F, dev.getHealth());

        // A spider climbs the wall it pushes against.
        wear(EntityTypes.SPIDER);
        // Set by hand to stand in for a push against a wall, then cleared so later steps do not
        // see it.
        dev.horizontalCollision = true;
        assertTrue(dev.onClimbable());
        dev.horizontalCollision = false;

        // In water two blocks deep: the plain swarm runs out of air, the pufferfish breathes.
        game.serverLevel.setBlock(new BlockPos(10, Y, 10), Blocks.WATER.defaultBlockState(), 3);
        game.serverLevel.setBlock(new BlockPos(10, Y + 1, 10), Blocks.WATER.defaultBlockState(), 3);
        // He is moved into the two stacked water blocks before any form is tested there.
        dev.connection.teleport(10.5, Y, 10.5, 0.0F, 0.0F);
        wear(null);
        // One tick underwater costs the plain swarm one unit of air, from 300 to 299.
        assertEquals(299, dev.getAirSupply());
        wear(EntityTypes.PUFFERFISH);
        // An extra tick lets the pufferfish form refill his air to 300.
        game.tick();
        assertEquals(300, dev.getAirSupply());
        // A dolphin holds its breath for 4800 ticks, its air scaled up, and swims faster.
        wear(EntityTypes.DOLPHIN);
        assertEquals(4800, dev.getMaxAirSupply());
        // The air is scaled with the maximum rather than kept at its old value.
        assertTrue(dev.getAirSupply() > 4700, () -> "air " + dev.getAirSupply());
        dev.zza = 1.0F;
        double before = dev.getDeltaMovement().z;
        game.tick();
        // Full forward input for one tick adds 0.02 * (0.5 + 1.7 * 0.7) = 0.0338 to his z
        // velocity.
        assertEquals(0.02 * (0.5 + 1.7 * 0.7), dev.getDeltaMovement().z - before, 1.0E-6);
        dev.zza = 0.0F;

        // Human again: flight, speed and air are the player's own.
        human();
        assertFalse(dev.getAbilities().mayfly);
        assertFalse(game.player.getAbilities().mayfly);
        assertEquals(0.1, dev.getAttributeValue(Attributes.MOVEMENT_SPEED), 1.0E-6);
        assertEquals(300, dev.getMaxAirSupply());
        dev.setPos(0.5, Y, 0.5);
        // Velocity is also cleared, because the game and player are shared with the other test.
        dev.setDeltaMovement(0, 0, 0);
    }

    @Test
    void aMobIgnoresTheDisguisedPlayerUntilHitByHim() {
        dev.setPos(0.5, Y, 0.5);
        Zombie zombie = EntityTypes.ZOMBIE.create(game.serverLevel, EntitySpawnReason.TRIGGERED);
        zombie.setPos(3.5, Y, 0.5);
        // The zombie is placed three blocks from him.
        game.serverLevel.addFreshEntity(zombie);

        wear(EntityTypes.CHICKEN);
        game.tick(5);
        // Five ticks pass, and the zombie still has no target while he wears the chicken.
        assertNull(zombie.getTarget());
        zombie.hurtServer(game.serverLevel, dev.damageSources().playerAttack(dev), 1.0F);
        game.tick();
        // One tick after his hit, the zombie targets him.
        assertSame(dev, zombie.getTarget());
        zombie.discard();
        // The zombie is removed and he turns human, so the other test starts clean.
        human();
    }

    /** The swarm form wearing {@code type}, or none. */
    private static void wear(@Nullable EntityType<?> type) {
        // A null type sends no mob form, which leaves the plain swarm.
        MobForm form = type == null ? null : new MobForm(++serial, type, List.of(), List.of(),
                type.getDimensions().width(), type.getDimensions().height(), type.getDimensions().eyeHeight());
        send(new PowerState(true, null, false, null, form, false, false, null, -1, false));
    }

    private static void human() {
        send(PowerState.HUMAN);
    }

    private static void send(PowerState state) {
        JallaRexNetwork.sendToServer(new PowerStatePayload(state));
        // The state takes effect on the server only after this tick.
        game.tick();
    }
}
