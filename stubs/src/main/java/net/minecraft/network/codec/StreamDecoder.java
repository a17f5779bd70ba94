// Stand-in for the host class net.minecraft.network.codec.StreamDecoder: not rebuilt; only what the mod calls.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<B, T> {
    T decode(B buffer);
}
