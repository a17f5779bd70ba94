// Stand-in for the host class net.minecraft.network.protocol.PacketFlow: not rebuilt; only what the mod calls.
package net.minecraft.network.protocol;

public enum PacketFlow {
    SERVERBOUND,
    CLIENTBOUND
}
