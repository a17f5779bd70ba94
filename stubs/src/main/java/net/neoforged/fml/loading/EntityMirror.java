// Stand-in for the host's entity tracking (what net.minecraft.server.level.ServerEntity sends a client), part of the
// stand-in game's loopback: not rebuilt. Each server entity but the local player gets a client copy with its id, type
// and UUID (another player a remote player), kept in step every tick (place, look, motion, health, flags, synched data,
// equipment) and dropped when it goes; riders, damage events, explosions and the game time are sent as the game's
// packets are.
package net.neoforged.fml.loading;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.network.protocol.game.ClientboundExplodePacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

final class EntityMirror {
    private final ServerLevel server;
    private final ClientLevel client;
    private final LocalPlayer player;
    private final Consumer<Runnable> toClient;
    // The copies made, and the riders last sent, by entity id.
    private final Map<Integer, Entity> copies = new HashMap<>();
    private final Map<Integer, List<Integer>> riders = new HashMap<>();

    EntityMirror(ServerLevel server, ClientLevel client, LocalPlayer player, Consumer<Runnable> toClient) {
        this.server = server;
        this.client = client;
        this.player = player;
        this.toClient = toClient;
        server.damageEvents = (victim, source) -> {
            int id = victim.getId();
            DamageType type = source.type();
            int direct = idOf(source.getDirectEntity()), cause = idOf(source.getEntity());
            Vec3 at = source.sourcePositionRaw();
            toClient.accept(() -> {
                if (client.getEntity(id) instanceof LivingEntity living) {
                    living.handleDamageEvent(new DamageSource(type, client.getEntity(direct), client.getEntity(cause), at));
                }
            });
        };
        server.explosionsSent = center -> toClient.accept(() -> player.connection.handleExplosion(new ClientboundExplodePacket(center)));
    }

    private static int idOf(Entity entity) {
        return entity == null ? Integer.MIN_VALUE : entity.getId();
    }

    /** After a server tick: the adds, moves, riders and removes of this tick, and the time. */
    void sync() {
        long time = server.getGameTime();
        toClient.accept(() -> client.setGameTime(time));
        List<Integer> gone = new ArrayList<>(copies.keySet());
        // Every entity of the level is copied and updated each tick, however far it is from the
        // player; the game's tracking sends an entity only to players within its tracking range,
        // and a move only when it changed.
        for (Entity entity : server.getAllEntities()) {
            if (entity.getId() == player.getId() || entity.isRemoved()) continue;
            int id = entity.getId();
            gone.remove((Integer) id);
            Vec3 at = entity.position(), motion = entity.getDeltaMovement();
            float yRot = entity.getYRot(), xRot = entity.getXRot();
            boolean silent = entity.isSilent(), invisible = entity.isInvisible();
            List<SynchedEntityData.DataValue<?>> data = entity.getEntityData().getNonDefaultValues();
            float health = entity instanceof LivingEntity living ? living.getHealth() : 0.0F;
            Map<EquipmentSlot, ItemStack> worn = new HashMap<>();
            if (entity instanceof LivingEntity living) {
                for (EquipmentSlot slot : EquipmentSlot.values()) worn.put(slot, living.getItemBySlot(slot).copy());
            }
            toClient.accept(() -> {
                Entity copy = copies.get(id);
                if (copy == null) {
                    copy = entity instanceof Player other ? new RemotePlayer(client, other.getName().getString())
                            : entity.getType().create(client, EntitySpawnReason.LOAD);
                    if (copy == null) return;
                    copy.setId(id);
                    copy.setUUID(entity.getUUID());
                    copy.setPos(at);
                    copy.setYRot(yRot);
                    copy.setXRot(xRot);
                    copy.setOldPosAndRot();
                    client.addFreshEntity(copy);
                    copies.put(id, copy);
                } else {
                    copy.moveOrInterpolateTo(at, yRot, xRot);
                }
                copy.setDeltaMovement(motion);
                copy.setSilent(silent);
                copy.setInvisible(invisible);
                if (data != null) copy.getEntityData().assignValues(data);
                if (copy instanceof LivingEntity living) {
                    living.setHealth(health);
                    worn.forEach(living::setItemSlot);
                }
            });
            List<Integer> now = entity.getPassengers().stream().map(Entity::getId).toList();
            if (!now.equals(riders.getOrDefault(id, List.of()))) {
                riders.put(id, now);
                int[] ids = now.stream().mapToInt(Integer::intValue).toArray();
                toClient.accept(() -> player.connection.handleSetEntityPassengersPacket(new ClientboundSetPassengersPacket(id, ids)));
            }
        }
        for (Integer id : gone) {
            riders.remove(id);
            toClient.accept(() -> {
                Entity copy = copies.remove(id);
                if (copy != null) copy.discard();
            });
        }
    }
}
