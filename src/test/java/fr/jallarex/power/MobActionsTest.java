/*
 * Drives mob form actions through the network path a client uses: wear sends a PowerState carrying
 * a MobForm, act sends a MobActionPayload, and each then ticks once so the server handles it. The
 * checks read the server's results: the player's position, the recorded use time, the fireballs he
 * owns, the recorded explosions and the dropped eggs. The serial field gives every worn form a new
 * id.
 */
package fr.jallarex.power;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import fr.jallarex.network.JallaRexNetwork;
import fr.jallarex.network.MobActionPayload;
import fr.jallarex.network.MobForm;
import fr.jallarex.network.PowerState;
import fr.jallarex.network.PowerStatePayload;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.hurtingprojectile.SmallFireball;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInGame;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J10: a mob form's action sent by the client goes off on the server, or is refused. */
class MobActionsTest {

    /**
     * The surface height of the StandInGame world.
     */
    private static final int Y = StandInGame.SURFACE_Y;

    private StandInGame game;
    /**
     * Raised on each wear, so successive forms never share an id.
     */
    private int serial;

    @Test
    void eachFamilyGoesOffAndTheChecksRefuse(@TempDir Path dir) throws Exception {
        game = StandInGame.start(dir);
        game.command("/jallarex skilltree false");
        ServerPlayer dev = game.serverPlayer;

        // Teleport: to a spot in reach; not again within the cooldown, nor out of range.
        wear(EntityTypes.ENDERMAN);
        act(MobAction.TELEPORT, new Vec3(6.5, Y, 0.5));
        assertEquals(new Vec3(6.5, Y, 0.5), dev.position());
        // The action is handled during act's tick before game time advances, so the recorded time
        // is one less than the time now.
        assertEquals(game.serverLevel.getGameTime() - 1, MobActions.usedAt(dev, MobAction.TELEPORT), "handled before the tick");
        act(MobAction.TELEPORT, new Vec3(3.5, Y, 0.5));
        assertEquals(new Vec3(6.5, Y, 0.5), dev.position(), "cooldown");
        // Ten ticks pass, so the next refusal is down to the distance and not the cooldown.
        game.tick(10);
        act(MobAction.TELEPORT, new Vec3(6.5, Y, 40.5));
        assertEquals(new Vec3(6.5, Y, 0.5), dev.position(), "out of range");
        // An action the form does not have is refused.
        act(MobAction.FIREBALLS, Vec3.ZERO);
        // null means the action was never recorded as used.
        assertNull(MobActions.usedAt(dev, MobAction.FIREBALLS));

        // A projectile: the blaze's three fireballs, every 6 ticks, shot by him.
        wear(EntityTypes.BLAZE);
        act(MobAction.FIREBALLS, Vec3.ZERO);
        assertEquals(1, shots(dev));
        game.tick(12);
        // Shots at the first tick and then 6 and 12 ticks later make three.
        assertEquals(3, shots(dev));

        // A strike: the creeper's blast after its fuse.
        wear(EntityTypes.CREEPER);
        act(MobAction.EXPLODE, Vec3.ZERO);
        // Counting act's tick, no blast has happened 29 ticks after the request.
        game.tick(28);
        assertTrue(game.serverLevel.explosions.isEmpty());
        game.tick();
        // The next tick sets off the blast, recorded once at the player's position.
        assertEquals(List.of(dev.position()), game.serverLevel.explosions);

        // A knack: the chicken lays an egg at his feet.
        wear(EntityTypes.CHICKEN);
        act(MobAction.LAY_EGG, Vec3.ZERO);
        // The egg is looked for within one block of his box.
        assertEquals(1, game.serverLevel.getEntitiesOfClass(ItemEntity.class, dev.getBoundingBox().inflate(1.0),
                item -> item.getItem().is(Items.EGG)).size());
    }

    private void wear(EntityType<?> type) {
        // The form's size is taken straight from the mob type's dimensions.
        MobForm form = new MobForm(++serial, type, List.of(), List.of(), type.getDimensions().width(),
                type.getDimensions().height(), type.getDimensions().eyeHeight());
        JallaRexNetwork.sendToServer(new PowerStatePayload(new PowerState(true, null, false, null, form, false, false, null, -1, false)));
        game.tick();
    }

    private void act(MobAction action, Vec3 target) {
        // The action is sent as its ordinal, so the enum order is part of the payload.
        JallaRexNetwork.sendToServer(new MobActionPayload(action.ordinal(), target, -1));
        game.tick();
    }

    private int shots(ServerPlayer dev) {
        // Only fireballs he owns within five blocks are counted.
        return game.serverLevel.getEntitiesOfClass(SmallFireball.class, dev.getBoundingBox().inflate(5.0),
                shot -> shot.getOwner() == dev).size();
    }
}
