// Stand-in for the host class net.minecraft.server.level.ServerLevel: not rebuilt; only what the mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }

    // Where block changes are sent (the clients that see them); the stand-in game sets it.
    public BiConsumer<BlockPos, BlockState> blockUpdates = (pos, state) -> {};

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (!super.setBlock(pos, state, flags)) return false;
        blockUpdates.accept(pos.immutable(), state);
        return true;
    }

    // Where an entity's damage events and the explosions are sent (the clients that see them); the stand-in game sets them.
    public BiConsumer<Entity, DamageSource> damageEvents = (entity, source) -> {};
    public Consumer<Vec3> explosionsSent = center -> {};

    public void broadcastDamageEvent(Entity entity, DamageSource source) {
        damageEvents.accept(entity, source);
    }

    // The blast hurts the living within twice its radius but its source, less the farther they are; then it is sent.
    @Override
    public void explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        super.explode(source, x, y, z, radius, interaction);
        Vec3 center = new Vec3(x, y, z);
        double reach = radius * 2.0;
        DamageSource damage = damageSources().explosion(source, source instanceof LivingEntity ? source : null);
        for (LivingEntity living : getEntitiesOfClass(LivingEntity.class, new AABB(center, center).inflate(reach), e -> e != source)) {
            double distance = living.position().distanceTo(center);
            // Damage falls off in a straight line here. With radius 3 the reach is 6, so a target
            // 3 away takes (1 - 3/6) * 3 * 4 = 6. The game also weighs how much of the target the
            // blast can see, and it knocks targets back.
            if (distance < reach) living.hurtServer(this, damage, (float) ((1.0 - distance / reach) * radius * 4.0));
        }
        explosionsSent.accept(center);
    }

    public Iterable<Entity> getAllEntities() { return List.copyOf(entities); }

    // Time moves on and every entity ticks, players included.
    public void tick() {
        setGameTime(getGameTime() + 1);
        for (var entity : List.copyOf(entities)) {
            if (!entity.isRemoved()) entity.tick();
        }
    }

    // The players among the level's entities.
    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (var entity : entities) {
            if (entity instanceof ServerPlayer player && !player.isRemoved()) players.add(player);
        }
        return players;
    }

    // Recorded with the level's particles; returns how many were sent.
    public int sendParticles(ParticleOptions particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        // The count is returned as given; the game returns how many players the particles were
        // sent to.
        particles.add(particle);
        return count;
    }
}
