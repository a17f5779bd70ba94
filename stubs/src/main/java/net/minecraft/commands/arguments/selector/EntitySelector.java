// Stand-in for the host class net.minecraft.commands.arguments.selector.EntitySelector: not rebuilt; only what the mod calls.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

// "@s" (the source), "@a" (every player) or a player name.
public record EntitySelector(String selector) {
    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> found = switch (selector) {
            case "@s" -> source.getPlayer() == null ? List.of() : List.of(source.getPlayer());
            case "@a" -> List.copyOf(source.getServer().getPlayerList().getPlayers());
            default -> {
                ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(selector);
                yield player == null ? List.of() : List.of(player);
            }
        };
        // An empty result throws here, whereas the game's findPlayers returns the empty list and
        // leaves the error to EntityArgument.getPlayers.
        if (found.isEmpty()) throw new CommandSyntaxException("No player was found", null, -1);
        return found;
    }
}
