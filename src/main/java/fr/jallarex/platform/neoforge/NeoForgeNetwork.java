/*
 * Registers every payload type with its codec and direction on one registrar, then installs the
 * server-side transport. Incoming server-bound payloads are handed to JallaRexNetwork.handle with
 * the sending player, and client-bound ones are handed over without one. Because registration is
 * optional, either side may lack the mod, and the transport checks the channel before anything is
 * sent.
 */
package fr.jallarex.platform.neoforge;

import fr.jallarex.network.AbilityRulesPayload;
import fr.jallarex.network.BuySkillPayload;
import fr.jallarex.network.EditAbilityRulesPayload;
import fr.jallarex.network.MobActionPayload;
import fr.jallarex.network.ModPayload;
import fr.jallarex.network.PlayerAbilitiesPayload;
import fr.jallarex.network.PlayerPowerPayload;
import fr.jallarex.network.PowerStatePayload;
import fr.jallarex.network.SkillsPayload;
import fr.jallarex.network.JallaRexNetwork;
import fr.jallarex.network.TransferArrivalPayload;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Networking half of the NeoForge loader: payloads plus the {@link JallaRexNetwork} transport. */
final class NeoForgeNetwork {

    private NeoForgeNetwork() {}

    static void register(RegisterPayloadHandlersEvent event) {
        // JallaRexNetwork.VERSION is the registrar's version for these payloads. optional() lets
        // clients and servers without the mod connect anyway.
        PayloadRegistrar registrar = event.registrar(JallaRexNetwork.VERSION).optional();
        toServer(registrar, PowerStatePayload.TYPE, PowerStatePayload.STREAM_CODEC);
        toServer(registrar, TransferArrivalPayload.TYPE, TransferArrivalPayload.STREAM_CODEC);
        toServer(registrar, EditAbilityRulesPayload.TYPE, EditAbilityRulesPayload.STREAM_CODEC);
        toServer(registrar, MobActionPayload.TYPE, MobActionPayload.STREAM_CODEC);
        toClient(registrar, PlayerPowerPayload.TYPE, PlayerPowerPayload.STREAM_CODEC);
        toClient(registrar, PlayerAbilitiesPayload.TYPE, PlayerAbilitiesPayload.STREAM_CODEC);
        toClient(registrar, AbilityRulesPayload.TYPE, AbilityRulesPayload.STREAM_CODEC);
        toServer(registrar, BuySkillPayload.TYPE, BuySkillPayload.STREAM_CODEC);
        toClient(registrar, SkillsPayload.TYPE, SkillsPayload.STREAM_CODEC);
        // The transport is installed only after every payload type is registered, so nothing can
        // be sent on a channel that does not exist yet.
        JallaRexNetwork.setTransport(new Transport());
    }

    private static <T extends CustomPacketPayload> void toServer(PayloadRegistrar registrar,
            CustomPacketPayload.Type<T> type, StreamCodec<RegistryFriendlyByteBuf, T> codec) {
        registrar.playToServer(type, codec, (payload, context) -> {
            // The handler runs only when the sender is a ServerPlayer, and any other sender is
            // ignored.
            if (context.player() instanceof ServerPlayer player) {
                JallaRexNetwork.handle(player, (ModPayload) payload);
            }
        });
    }

    private static <T extends CustomPacketPayload> void toClient(PayloadRegistrar registrar,
            CustomPacketPayload.Type<T> type, StreamCodec<RegistryFriendlyByteBuf, T> codec) {
        registrar.playToClient(type, codec, (payload, context) -> JallaRexNetwork.handle((ModPayload) payload));
    }

    private static final class Transport implements JallaRexNetwork.Transport {

        @Override
        public boolean hasMod(ServerPlayer player) {
            // This checks PlayerPowerPayload, a type the client receives. The client transport
            // likewise checks PowerStatePayload, a type the server receives.
            return player.connection.hasChannel(PlayerPowerPayload.TYPE);
        }

        @Override
        public void send(ServerPlayer player, ModPayload payload) {
            // Every ModPayload sent must also be a CustomPacketPayload, or the cast throws.
            PacketDistributor.sendToPlayer(player, (CustomPacketPayload) payload);
        }
    }
}
