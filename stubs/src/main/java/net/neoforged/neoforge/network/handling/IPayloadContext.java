// Stand-in for the host class net.neoforged.neoforge.network.handling.IPayloadContext: not rebuilt; only what the mod calls.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

// Where a payload arrived: the sending player on the server, the local player on the client.
public interface IPayloadContext {
    /**
     * Only player(); NeoForge's context also has enqueueWork, reply and flow.
     */
    Player player();
}
