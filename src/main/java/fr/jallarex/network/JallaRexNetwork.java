package fr.jallarex.network;

import fr.jallarex.power.MobActions;
import fr.jallarex.power.SwarmTransfer;
import fr.jallarex.server.AbilityRules;
import fr.jallarex.server.ServerPowerStates;
import fr.jallarex.server.SkillProgress;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;

/**
 * What rides the wire: sending goes through the loader's transports, received payloads are
 * dispatched here.
 */
public final class JallaRexNetwork {

    /** Protocol version. */
    public static final String VERSION = "8";

    private JallaRexNetwork() {}

    /** The loader's adapter: how to send to a player/server. */
    private static Transport transport;
    /**
     * Both transports stay null until the loader sets them. Every send checks for null, so
     * anything sent earlier is silently dropped.
     */
    private static ClientTransport clientTransport;

    public static void setTransport(Transport t) {
        transport = t;
    }

    public static void setClientTransport(ClientTransport t) {
        clientTransport = t;
    }

    /** What the client does with what arrives. */
    private static Consumer<ModPayload> clientReceiver = p -> {};

    public static void setClientReceiver(Consumer<ModPayload> r) {
        clientReceiver = r;
    }

    // --- client -> server ---

    /** Is the connected server running Skin Deep? */
    public static boolean serverHasMod() {
        return clientTransport != null && clientTransport.serverHasMod();
    }

    public static void sendToServer(ModPayload payload) {
        // If the server lacks the mod or no client transport is set, nothing is sent and no error
        // is raised.
        if (serverHasMod()) {
            clientTransport.send(payload);
        }
    }

    // --- server -> client ---

    public static boolean hasMod(ServerPlayer player) {
        return transport != null && transport.hasMod(player);
    }

    /** To one player (silently dropped if he doesn't have the mod). */
    public static void sendToPlayer(ServerPlayer player, ModPayload payload) {
        if (hasMod(player)) {
            transport.send(player, payload);
        }
    }

    /** To every player in the same level (and himself only if includeSelf). */
    public static void sendToLevel(ServerPlayer about, ModPayload payload, boolean includeSelf) {
        // Goes through sendToPlayer, so each player without the mod is skipped on his own.
        for (ServerPlayer target : about.level().players()) {
            // Identity comparison: only the very ServerPlayer object the payload is about is
            // skipped.
            if (!includeSelf && target == about) {
                continue;
            }
            sendToPlayer(target, payload);
        }
    }

    // --- receiving ---

    /** A client payload has arrived on the server. */
    public static void handle(ServerPlayer player, ModPayload payload) {
        // Only these five client-to-server types are acted on. Any other payload from a client is
        // ignored without error.
        if (payload instanceof PowerStatePayload pp) {
            ServerPowerStates.onPowerState(player, pp);
        } else if (payload instanceof TransferArrivalPayload pp) {
            SwarmTransfer.onArrival(player, pp);
        } else if (payload instanceof EditAbilityRulesPayload pp) {
            AbilityRules.onEdit(player, pp);
        } else if (payload instanceof MobActionPayload pp) {
            MobActions.onAction(player, pp);
        } else if (payload instanceof BuySkillPayload pp) {
            SkillProgress.onBuy(player, pp);
        }
    }

    /** The client has received a payload: hand it to the client side. */
    public static void handle(ModPayload payload) {
        // No filtering by type here. Whatever receiver was set last gets every payload.
        clientReceiver.accept(payload);
    }

    /** The loader's adapter side. */
    public interface Transport {
        boolean hasMod(ServerPlayer player);

        void send(ServerPlayer player, ModPayload payload);
    }

    public interface ClientTransport {
        boolean serverHasMod();

        void send(ModPayload payload);
    }
}
