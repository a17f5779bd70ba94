/*
 * Sets up the client side: the transport used to send payloads to the server, the key mappings and
 * their category, and the tick, logout and mouse-wheel hooks into ClientEvents. The init method
 * runs once from the mod constructor, and the mod bus then calls JallaRexClient.init during client
 * setup.
 */
package fr.jallarex.platform.neoforge;

import fr.jallarex.client.ClientEvents;
import fr.jallarex.client.KeyBindings;
import fr.jallarex.client.JallaRexClient;
import fr.jallarex.network.ModPayload;
import fr.jallarex.network.PowerStatePayload;
import fr.jallarex.network.JallaRexNetwork;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

/** Client-half registration: wires the {@link JallaRexClient} seam and key bindings onto the mod bus. */
final class NeoForgeClient {

    private NeoForgeClient() {}

    static void init(IEventBus modBus) {
        // Installed right away, not in a setup listener, so the client transport exists before
        // JallaRexClient.init runs on client setup.
        JallaRexNetwork.setClientTransport(new ClientTransport());
        modBus.addListener((FMLClientSetupEvent event) -> JallaRexClient.init());
        modBus.addListener((RegisterKeyMappingsEvent event) -> {
            // The category is registered before the mappings that name it.
            event.registerCategory(KeyBindings.CATEGORY);
            for (KeyMapping key : KeyBindings.ALL) {
                event.register(key);
            }
        });
        IEventBus game = NeoForge.EVENT_BUS;
        game.addListener((ClientTickEvent.Pre event) -> ClientEvents.onClientTickStart());
        game.addListener((ClientTickEvent.Post event) -> ClientEvents.onClientTickEnd());
        game.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> ClientEvents.onLoggingOut());
        // One notch per wheel event; a wheel turn a power takes does not scroll the hotbar.
        game.addListener((InputEvent.MouseScrollingEvent event) -> {
            // signum turns any scroll amount into one notch, so 2.0 becomes 1, -0.5 becomes -1,
            // and 0 stays 0. The event is cancelled only when onWheel reports that it used the
            // notch.
            if (ClientEvents.onWheel((int) Math.signum(event.getScrollDeltaY()))) event.setCanceled(true);
        });
    }

    private static final class ClientTransport implements JallaRexNetwork.ClientTransport {

        @Override
        public boolean serverHasMod() {
            ClientPacketListener connection = Minecraft.getInstance().getConnection();
            // This is false when there is no connection, such as on the title screen, or when the
            // server never registered the PowerStatePayload channel, meaning it runs without the
            // mod.
            return connection != null && connection.hasChannel(PowerStatePayload.TYPE);
        }

        @Override
        public void send(ModPayload payload) {
            // Every ModPayload passed here must also be a CustomPacketPayload, or the cast throws.
            ClientPacketDistributor.sendToServer((CustomPacketPayload) payload);
        }
    }
}
