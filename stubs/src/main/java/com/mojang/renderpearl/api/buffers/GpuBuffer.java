// Stand-in for the host class com.mojang.renderpearl.api.buffers.GpuBuffer: not rebuilt; only what the mod calls.
package com.mojang.renderpearl.api.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.Supplier;

public class GpuBuffer implements AutoCloseable {
    private final ByteBuffer data;
    private boolean closed;

    public GpuBuffer(Supplier<String> label, int usage, long size) {
        // Direct, as mapped GPU memory is: writers may put through its address.
        this.data = ByteBuffer.allocateDirect(Math.toIntExact(size)).order(ByteOrder.nativeOrder());
    }

    /** A view over the whole buffer; what is written there stays in the buffer. */
    public GpuBufferSlice.MappedView map(boolean read, boolean write) {
        if (closed) throw new IllegalStateException("buffer closed");
        return new GpuBufferSlice.MappedView(data.duplicate().order(data.order()).clear());
    }

    @Override
    public void close() {
        closed = true;
    }
}
