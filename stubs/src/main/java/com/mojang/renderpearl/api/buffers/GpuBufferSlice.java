// Stand-in for the host class com.mojang.renderpearl.api.buffers.GpuBufferSlice: not rebuilt; only what the mod calls.
package com.mojang.renderpearl.api.buffers;

import java.nio.ByteBuffer;

public class GpuBufferSlice {
    public static class MappedView implements AutoCloseable {
        private final ByteBuffer data;

        public MappedView(ByteBuffer data) {
            this.data = data;
        }

        public ByteBuffer data() {
            return data;
        }

        @Override
        public void close() {
        }
    }
}
