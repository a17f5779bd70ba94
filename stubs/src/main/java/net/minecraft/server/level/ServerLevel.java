// Stand-in for the host class net.minecraft.server.level.ServerLevel: not rebuilt; only what the mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }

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
        particles.add(particle);
        return count;
    }
}
