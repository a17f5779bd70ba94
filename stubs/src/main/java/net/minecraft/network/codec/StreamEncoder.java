// Stand-in for the host class net.minecraft.network.codec.StreamEncoder: not rebuilt; only what the mod calls.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<B, T> {
    void encode(B buffer, T value);
}
