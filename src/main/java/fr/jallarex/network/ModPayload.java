package fr.jallarex.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;

/**
 * Un paquet du mod : son identifiant et sa sérialisation.
 */
public interface ModPayload {
    /**
     * Identifier of the payload. Each record returns its static ID.
     */
    Identifier payloadId();

    void write(FriendlyByteBuf buf);
}
