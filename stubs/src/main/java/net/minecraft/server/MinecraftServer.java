// Stand-in for the host class net.minecraft.server.MinecraftServer: not rebuilt; only what the mod calls.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

// A server saving into one world directory. Tasks run at once: the stand-in game is single-threaded.
public abstract class MinecraftServer {
    private final Path worldDir;
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private NameAndId singleplayerOwner;
    private final List<ServerLevel> levels = new ArrayList<>();

    protected MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.getId()).normalize();
    }

    public void addLevel(ServerLevel level) { levels.add(level); }
    /**
     * The first level added is returned, and this throws if none was added; the game looks the
     * overworld up by its dimension key.
     */
    public ServerLevel overworld() { return levels.get(0); }

    // One server tick: every level ticks its entities.
    public void tickServer() {
        for (ServerLevel level : levels) level.tick();
    }

    public PlayerList getPlayerList() { return playerList; }
    public Commands getCommands() { return commands; }

    public void setSingleplayerOwner(NameAndId owner) { singleplayerOwner = owner; }
    public boolean isSingleplayerOwner(NameAndId player) { return player.equals(singleplayerOwner); }

    public void execute(Runnable task) { task.run(); }

    public <V> CompletableFuture<V> submit(Supplier<V> task) {
        return CompletableFuture.completedFuture(task.get());
    }
}
