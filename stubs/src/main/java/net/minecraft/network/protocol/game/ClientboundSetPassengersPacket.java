// Stand-in for the host class net.minecraft.network.protocol.game.ClientboundSetPassengersPacket: not rebuilt; only what the mod calls.
package net.minecraft.network.protocol.game;

// The passengers now riding a vehicle, by entity id.
public record ClientboundSetPassengersPacket(int vehicle, int[] passengers) {}
