// Stand-in for the host class net.minecraft.network.codec.StreamMemberEncoder: not rebuilt; only what the mod calls.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<B, T> {
    void encode(T value, B buffer);
}
