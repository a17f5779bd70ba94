// Stand-in for the host class com.mojang.blaze3d.buffers.Std140Builder: not rebuilt; only what the mod calls.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;

import org.joml.Matrix4fc;

public class Std140Builder {
    private final ByteBuffer buffer;

    private Std140Builder(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public static Std140Builder intoBuffer(ByteBuffer buffer) {
        return new Std140Builder(buffer);
    }

    /**
     * Writes with no 16-byte alignment first, unlike the game's Std140Builder, which aligns before
     * each vec4 and mat4.
     */
    public Std140Builder putMat4f(Matrix4fc matrix) {
        matrix.get(buffer.position(), buffer);
        buffer.position(buffer.position() + 64);
        return this;
    }

    public Std140Builder putVec4(float x, float y, float z, float w) {
        buffer.putFloat(x).putFloat(y).putFloat(z).putFloat(w);
        return this;
    }
}
