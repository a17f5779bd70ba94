/*
 * Sent from client to server to report that a transfer has arrived; its bytes are exactly those of
 * Transfer.write. On the server JallaRexNetwork.handle passes it with the sending player to
 * SwarmTransfer.onArrival, while sendToServer drops it when the connected server lacks the mod.
 */
package fr.jallarex.network;

import fr.jallarex.JallaRex;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Client to server: the transfer has arrived. */
public record TransferArrivalPayload(Transfer transfer) implements ModPayload, CustomPacketPayload {

    public static final Identifier ID = JallaRex.id("transfer_arrival");

    @Override
    public Identifier payloadId() {
        return ID;
    }

    @Override
    public void write(FriendlyByteBuf buf) {
        transfer.write(buf);
    }

    public static TransferArrivalPayload read(FriendlyByteBuf buf) {
        // Reads the whole Transfer, optional passage included, so it must mirror write field for
        // field.
        return new TransferArrivalPayload(Transfer.read(buf));
    }

    public static final Type<TransferArrivalPayload> TYPE = new Type<>(ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, TransferArrivalPayload> STREAM_CODEC =
            CustomPacketPayload.codec((p, buf) -> p.write(buf), buf -> read(buf));

    @Override
    public Type<TransferArrivalPayload> type() {
        return TYPE;
    }
}
