// Stand-in for the host class net.neoforged.neoforge.common.NeoForge: not rebuilt; only what the mod calls.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public class NeoForge {
    // The game bus; each start of the stand-in game (one game run) makes a new one, as a new run of the game would.
    public static IEventBus EVENT_BUS = BusBuilder.builder().build();
}
