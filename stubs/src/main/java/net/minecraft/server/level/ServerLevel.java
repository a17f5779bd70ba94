// Stand-in for the host class net.minecraft.server.level.ServerLevel: not rebuilt; only what the mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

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
