// Stand-in for the host class net.neoforged.fml.event.lifecycle.FMLClientSetupEvent: not rebuilt; only what the mod calls.
package net.neoforged.fml.event.lifecycle;

/**
 * This event carries no enqueueWork, which NeoForge's FMLClientSetupEvent inherits from
 * ParallelDispatchEvent.
 */
public class FMLClientSetupEvent extends net.neoforged.bus.api.Event {}
