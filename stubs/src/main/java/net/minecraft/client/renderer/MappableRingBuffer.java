// Stand-in for the host class net.minecraft.client.renderer.MappableRingBuffer: not rebuilt; only what the mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;

import java.util.function.Supplier;

/** A few buffers used in turn, so the one written this frame is not one the GPU may still read. */
public class MappableRingBuffer implements AutoCloseable {
    private static final int SIZE = 3;
    private final GpuBuffer[] buffers = new GpuBuffer[SIZE];
    private int current;

    public MappableRingBuffer(Supplier<String> label, int usage, int size) {
        for (int i = 0; i < SIZE; i++) {
            int n = i;
            buffers[i] = RenderSystem.getDevice().createBuffer(() -> label.get() + " #" + n, usage, size);
        }
    }

    public GpuBuffer currentBuffer() {
        return buffers[current];
    }

    public void rotate() {
        current = (current + 1) % SIZE;
    }

    @Override
    public void close() {
        for (GpuBuffer buffer : buffers) buffer.close();
    }
}
