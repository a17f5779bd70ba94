// Stand-in for the host class net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent: not rebuilt; only what the mod calls.
package net.neoforged.neoforge.network.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlersEvent extends net.neoforged.bus.api.Event {
    private final Map<Identifier, PayloadRegistrar.Registration<?>> registrations = new LinkedHashMap<>();

    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar(version, false, registrations);
    }

    // Every payload type registered through this event, by channel id.
    public Map<Identifier, PayloadRegistrar.Registration<?>> registrations() { return registrations; }
}
