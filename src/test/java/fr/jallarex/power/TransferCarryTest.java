/*
 * Checks on the server how a transfer's arrival is accepted and how a carried block or scooped
 * water is lifted, set down or put back. One game is started for the whole class. The skill tree
 * is turned off by command, and two event-bus listeners act as a protection mod that cancels
 * breaking one block and placing into one cell. Each step sends a power state from a client
 * through the helpers and then ticks. Tests end by sending an empty carry or moving the player
 * home, so the shared world is left as found.
 */
package fr.jallarex.power;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import fr.jallarex.network.CarriedBlock;
import fr.jallarex.network.JallaRexNetwork;
import fr.jallarex.network.PowerState;
import fr.jallarex.network.PowerStatePayload;
import fr.jallarex.network.Transfer;
import fr.jallarex.network.TransferArrivalPayload;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInGame;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.level.block.PlaceBlockEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J8 and J9: the server half of a transfer's arrival and of carrying blocks and water. */
class TransferCarryTest {

    private static final int Y = StandInGame.SURFACE_Y;
    private static final BlockState STONE = Blocks.STONE.defaultBlockState();
    /**
     * The two guarded cells sit at opposite z corners, away from the cells lifted from and landed
     * on, so each listener only touches the step aimed at it.
     */
    private static final BlockPos NO_BREAK = new BlockPos(-3, Y, 3), NO_PLACE = new BlockPos(-3, Y, -3);

    /**
     * Static, because JUnit must fill the folder before the BeforeAll method starts the shared
     * game.
     */
    @TempDir
    static Path dir;
    private static StandInGame game;
    private static ServerLevel level;

    @BeforeAll
    static void start() throws Exception {
        game = StandInGame.start(dir);
        level = game.serverLevel;
        // With the tree off, powers need no bought skills here.
        game.command("/jallarex skilltree false");
        // A protection mod: one block may not be broken, one cell not built in.
        NeoForge.EVENT_BUS.addListener((BreakBlockEvent e) -> e.setCanceled(e.getPos().equals(NO_BREAK)));
        // Place events are matched on the snapshot's position, which is the cell being built in.
        NeoForge.EVENT_BUS.addListener((PlaceBlockEvent e) -> e.setCanceled(e.getSnapshot().getPos().equals(NO_PLACE)));
    }

    @Test
    void arrivalTeleportsOnlyToTheAnnouncedValidSpot() {
        ServerPlayer dev = game.serverPlayer;
        Vec3 home = dev.position();
        // Stone at x 8 puts the spot announced at 8.5 inside a block.
        level.setBlock(new BlockPos(8, Y, 0), STONE, 3);

        // Announced inside a block: the arrival is refused.
        arrive(new Transfer(8.5, Y, 0.5, 1), 1);
        assertEquals(home, dev.position());
        // A report with another serial than the one announced is ignored.
        arrive(new Transfer(5.5, Y, 0.5, 2), 3);
        assertEquals(home, dev.position());

        // The fall distance is set before the accepted arrival to show that the teleport clears
        // it.
        dev.fallDistance = 6.0;
        // Serial 4 is both announced and reported, and x 5.5 is free, so this arrival goes
        // through.
        arrive(new Transfer(5.5, Y, 0.5, 4), 4);
        assertEquals(new Vec3(5.5, Y, 0.5), dev.position());
        assertEquals(0.0, dev.fallDistance);
        assertEquals(new Vec3(5.5, Y, 0.5), game.player.position(), "the client is moved too");
        // Moves him back and sends no transfer, so later tests start from the usual spot.
        game.serverPlayer.connection.teleport(0.5, Y, 0.5, 0, 0);
        state(null);
    }

    @Test
    void liftsSetsDownPutsBackAndPoursWater() {
        // The origin at z 2 and the target at z -2 are clear of the player and of both guarded
        // cells.
        BlockPos origin = new BlockPos(2, Y, 2), target = new BlockPos(2, Y, -2);
        level.setBlock(origin, STONE, 3);

        // Lifted: air is left behind; landed on a free cell: set down there.
        CarriedBlock carry = new CarriedBlock(origin, STONE, 1, 3.0F);
        state(carry);
        assertTrue(level.getBlockState(origin).isAir());
        // settlingAt then asLanded gives the landed state of the same carry, and the server sets
        // it down at the new cell.
        state(carry.settlingAt(target).asLanded());
        assertEquals(STONE, level.getBlockState(target));

        // Landed in a cell with no room (the player stands there): it goes back home.
        carry = new CarriedBlock(target, STONE, 2, 3.0F);
        state(carry);
        state(carry.settlingAt(new BlockPos(0, Y, 0)).asLanded());
        assertEquals(STONE, level.getBlockState(target));
        assertTrue(level.getBlockState(new BlockPos(0, Y, 0)).isAir());

        // The placement is cancelled by the loader's event: home again.
        state(carry = new CarriedBlock(target, STONE, 3, 3.0F));
        state(carry.settlingAt(NO_PLACE).asLanded());
        assertEquals(STONE, level.getBlockState(target));
        assertTrue(level.getBlockState(NO_PLACE).isAir());

        // The break is cancelled by the loader's event: the block is never taken.
        level.setBlock(NO_BREAK, STONE, 3);
        state(new CarriedBlock(NO_BREAK, STONE, 4, 3.0F));
        assertEquals(STONE, level.getBlockState(NO_BREAK));
        // An empty carry closes the refused lift before the water part.
        state(null);

        // Water: two sources are scooped, and poured again where the carry lands.
        BlockState water = Blocks.WATER.defaultBlockState();
        // Both sources lie one below the surface, side by side along x.
        BlockPos a = new BlockPos(4, Y - 1, 4), b = new BlockPos(5, Y - 1, 4);
        level.setBlock(a, water, 3);
        level.setBlock(b, water, 3);
        // CarriedBlock.water takes the list of scooped sources in place of a single origin.
        CarriedBlock scoop = CarriedBlock.water(water, 5, 3.0F, List.of(a, b));
        state(scoop);
        assertTrue(level.getBlockState(a).isAir() && level.getBlockState(b).isAir());
        BlockPos pour = new BlockPos(-6, Y, -6);
        state(scoop.settlingAt(pour).asLanded());
        assertEquals(water, level.getBlockState(pour));
        // Counts sources in a 5 by 5 box, two blocks high, around the pour spot; exactly two means
        // one per scooped source, none lost and none doubled.
        int wet = 0;
        for (BlockPos p : BlockPos.betweenClosed(pour.offset(-2, 0, -2), pour.offset(2, 1, 2))) {
            if (level.getBlockState(p) == water) wet++;
        }
        assertEquals(2, wet);
        state(null);
    }

    @Test
    void aLeavingCarrierPutsTheBlockBack() {
        // A second player joins and lifts a block through a payload sent on his own connection.
        ServerPlayer other = game.join("Alex");
        BlockPos origin = new BlockPos(3, Y, 0);
        level.setBlock(origin, STONE, 3);
        game.send(other, new PowerStatePayload(new PowerState(true, null, false, null, null, false, false,
                new CarriedBlock(origin, STONE, 1, 3.0F), -1, false)));
        game.tick();
        assertTrue(level.getBlockState(origin).isAir());
        // Logging out while the block is still lifted puts it back at its origin.
        game.logout(other);
        assertEquals(STONE, level.getBlockState(origin));
    }

    /**
     * Sends two payloads in order: a state announcing the transfer, then an arrival report with
     * the same coordinates and the given serial. It ticks twice so both are handled; the arrival
     * is taken only when the serials match and the spot is free.
     */
    private static void arrive(Transfer announced, int serial) {
        JallaRexNetwork.sendToServer(new PowerStatePayload(new PowerState(true, announced, false, null, null, false, false, null, -1, false)));
        JallaRexNetwork.sendToServer(new TransferArrivalPayload(new Transfer(announced.x(), announced.y(), announced.z(), serial)));
        game.tick(2);
    }

    /**
     * Sends a state with the swarm flag and the given carry and nothing else, then ticks once;
     * null ends a carry.
     */
    private static void state(CarriedBlock carry) {
        JallaRexNetwork.sendToServer(new PowerStatePayload(new PowerState(true, null, false, null, null, false, false, carry, -1, false)));
        game.tick();
    }
}
