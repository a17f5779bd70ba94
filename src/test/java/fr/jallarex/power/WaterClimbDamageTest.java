/*
 * Checks the server side of the swarm's movement and defences: sitting on water and riding a boat,
 * clinging to walls, the fall-damage cap and the halving of blows, and arrows passing through. One
 * game is shared by the class. The tests act on a second joined player whose packets are sent
 * here, so no client movement moves him back. Each test places him, sends a state through the
 * state helper, ticks, and reads his box, health or vehicle. It then returns him to human form, so
 * the next test starts plain.
 */
package fr.jallarex.power;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import fr.jallarex.network.MobForm;
import fr.jallarex.network.PowerState;
import fr.jallarex.network.PowerStatePayload;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInGame;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J12, J13 and J14: walking on water and the swarm boat, the wall climb, the damage cap and arrows. */
class WaterClimbDamageTest {

    private static final int Y = StandInGame.SURFACE_Y;
    /** The top of a water source in the ground. */
    private static final double SURFACE = Y - 1 + 8 / 9.0;

    @TempDir
    static Path dir;
    private static StandInGame game;
    private static ServerPlayer dev;
    private static ServerLevel level;

    @BeforeAll
    static void start() throws Exception {
        game = StandInGame.start(dir);
        game.command("/jallarex skilltree false");
        // A further player, whose client is this test: no move of a client undoes where it puts him.
        dev = game.join("Walker");
        level = game.serverLevel;
    }

    @Test
    void walksOnWaterSeatedAndBoardsAndDropsTheBoat() {
        // A 3 by 3 pool of sources one below the surface, centred on (6, 6), so the player at 6.5
        // is over its middle.
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(5, Y - 1, 5), new BlockPos(7, Y - 1, 7))) {
            level.setBlock(pos, Blocks.WATER.defaultBlockState(), 3);
        }
        dev.setPos(6.5, SURFACE, 6.5);
        // Neither climb nor boat: the swarm form over water, which seats him on the surface.
        state(false, false);
        // Seated on the surface, which holds him, and a fall onto it does no harm.
        assertEquals(WaterWalk.BOAT_HITBOX.height(), dev.getBbHeight());
        // A box 0.2 high straddling the surface collides for him, so the water holds him there.
        assertFalse(level.noCollision(dev, new AABB(6.3, SURFACE - 0.1, 6.3, 6.7, SURFACE + 0.1, 6.7)));
        // A 20-block fall that ends on the water leaves all 20 health.
        dev.fallDistance = 20.0;
        dev.setOnGround(true);
        game.tick();
        assertEquals(20.0F, dev.getHealth());

        // The boat is boarded; nobody else may ride it; dropped, he sits on the surface again.
        state(false, true);
        // assertInstanceOf checks the vehicle and returns it as a Boat.
        Boat boat = assertInstanceOf(Boat.class, dev.getVehicle());
        assertTrue(boat.isSilent());
        ServerPlayer other = game.join("Alex");
        // Even a riding attempt passing true for both flags is refused.
        assertFalse(other.startRiding(boat, true, true));
        game.logout(other);
        state(false, false);
        assertNull(dev.getVehicle());
        assertTrue(boat.isRemoved());
        // Once the boat is dropped it is removed, and he is back at SURFACE to within a millionth.
        assertEquals(SURFACE, dev.getY(), 1.0E-6);
        assertEquals(WaterWalk.BOAT_HITBOX.height(), dev.getBbHeight());
        human();
    }

    @Test
    void climbingResetsTheFallAndFindsWhereToStand() {
        // Two blocks up and not on the ground, where a climb state is then sent.
        dev.setPos(-5.5, Y + 2, 0.5);
        dev.setOnGround(false);
        state(true, false);
        // Climbing gives the climbing box height while keeping the standing pose.
        assertEquals(WallClimb.SIZE, dev.getBbHeight());
        assertEquals(Pose.STANDING, dev.getPose());
        // Landing from 20 blocks while climbing does no harm.
        dev.fallDistance = 20.0;
        dev.setOnGround(true);
        game.tick();
        assertEquals(20.0F, dev.getHealth());

        // Under a ceiling a block above the feet he stands lower; with a floor too there is no room.
        level.setBlock(new BlockPos(-6, Y + 3, 0), Blocks.STONE.defaultBlockState(), 3);
        Vec3 spot = WallClimb.standingSpot(dev);
        assertEquals(-5.5, spot.x);
        // The spot keeps x and drops y by 0.9, from Y + 2 to Y + 1.1.
        assertEquals(Y + 2 - 0.9, spot.y, 1.0E-6);
        // A floor block at Y + 1 leaves only one block between floor and ceiling, and no spot is
        // returned.
        level.setBlock(new BlockPos(-6, Y + 1, 0), Blocks.STONE.defaultBlockState(), 3);
        assertNull(WallClimb.standingSpot(dev));
        human();
    }

    @Test
    void cushionedFallsLeaveOneHealthAndRollingUpHalvesBlows() {
        dev.setPos(0.5, Y, 0.5);
        dev.setHealth(5.0F);
        state(false, false);
        // With 5 health, a 30-block fall leaves exactly 1.
        dev.fallDistance = 30.0;
        dev.setOnGround(true);
        game.tick();
        assertEquals(1.0F, dev.getHealth());

        dev.setHealth(20.0F);
        // The final true in the state rolls the armadillo form up, which the blow below shows
        // halved.
        MobForm armadillo = new MobForm(1, EntityTypes.ARMADILLO, List.of(), List.of(), 0.7F, 0.65F, 0.5F);
        game.send(dev, new PowerStatePayload(new PowerState(true, null, false, null, armadillo, false, false, null, -1, true)));
        game.tick();
        // The zombie is never added to the world; it only serves as the source of the attack.
        dev.hurtServer(level, dev.damageSources().mobAttack(EntityTypes.ZOMBIE.create(level, EntitySpawnReason.TRIGGERED)), 5.0F);
        assertEquals(18.0F, dev.getHealth(), "rolled up: (5 - 1) / 2");
        human();
        dev.setHealth(20.0F);
    }

    /** The swarm form, climbing or wanting the boat. */
    @Test
    void arrowsPassThroughTheSwarmButHitTheHuman() {
        dev.setPos(-3.5, Y, 9.5);
        Zombie archer = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.TRIGGERED);
        // The archer stands five blocks before him along z and is never added; it only owns the
        // arrow.
        archer.setPos(-3.5, Y, 4.5);
        state(false, false);
        // In swarm form the arrow does no harm, sticks nothing in him, and after five ticks is
        // past z 12, beyond him at 9.5, still flying.
        Arrow through = shoot(archer);
        game.tick(5);
        assertEquals(20.0F, dev.getHealth());
        assertEquals(0, dev.getArrowCount());
        assertTrue(through.getZ() > 12.0 && !through.isRemoved(), "flew on past him");

        // Back in human form the same shot hits: 2 times the speed 1.6 is 3.2, rounded up to 4, so
        // he drops from 20 to 16 with one arrow stuck.
        human();
        shoot(archer);
        game.tick(5);
        assertEquals(16.0F, dev.getHealth(), "ceil(2 x 1.6)");
        assertEquals(1, dev.getArrowCount());
        // Health and arrows are reset for the other tests on the shared player.
        dev.setHealth(20.0F);
        dev.setArrowCount(0);
    }

    private static Arrow shoot(Zombie archer) {
        Arrow arrow = new Arrow(level, archer, new ItemStack(Items.ARROW), null);
        // Fires along +z at speed 1.6 with no spread, straight at the player.
        arrow.shoot(0.0, 0.0, 1.0, 1.6F, 0.0F);
        level.addFreshEntity(arrow);
        return arrow;
    }

    /**
     * Sends the swarm state with the given climb and boat flags on the joined player's own
     * connection, then ticks once.
     */
    private static void state(boolean climb, boolean boat) {
        game.send(dev, new PowerStatePayload(new PowerState(true, null, false, null, null, boat, climb, null, -1, false)));
        game.tick();
    }

    /**
     * PowerState.HUMAN clears the form; on-ground is reset so a later fall starts from the air.
     */
    private static void human() {
        game.send(dev, new PowerStatePayload(PowerState.HUMAN));
        game.tick();
        dev.setOnGround(false);
    }
}
