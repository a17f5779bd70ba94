// Stand-in for the host class net.minecraft.server.players.NameAndId: not rebuilt; only what the mod calls.
package net.minecraft.server.players;

import java.util.UUID;

public record NameAndId(UUID id, String name) {}
