// Stand-in for the host class net.minecraft.commands.CommandSourceStack: not rebuilt; only what the mod calls.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;

// Who runs a command (an entity, or none for the console), where, with which rights; keeps what it was told.
public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Entity entity;
    private final PermissionSet permissions;
    public final List<Component> successes = new ArrayList<>();
    public final List<Component> failures = new ArrayList<>();

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Entity entity, PermissionSet permissions) {
        this.server = server;
        this.level = level;
        this.entity = entity;
        this.permissions = permissions;
    }

    public MinecraftServer getServer() { return server; }
    public ServerLevel getLevel() { return level; }
    public Entity getEntity() { return entity; }
    public PermissionSet permissions() { return permissions; }

    public ServerPlayer getPlayer() { return entity instanceof ServerPlayer player ? player : null; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException("A player is required to run this command here", null, -1);
    }

    /**
     * broadcastToAdmins is ignored and the message is always built and kept; the game builds it
     * only when the source takes output, and also tells operators when the flag is set.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) { successes.add(message.get()); }
    public void sendFailure(Component message) { failures.add(message); }
}
