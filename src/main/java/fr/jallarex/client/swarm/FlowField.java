package fr.jallarex.client.swarm;

import net.minecraft.util.Mth;

/**
    Shared steering field: each component ignores its own coordinate, so the field is divergence-free and neighbours flow around each other.
    Each axis is a sum of two sine waves — pure arithmetic, no per-particle memory.
*/
final class FlowField {
    private FlowField() {
    }

    /**
     * Each method takes the other two coordinates in cyclic order and then the time; a component
     * never reads its own coordinate.
     */
    static float x(float y, float z, float t) {
        return Mth.sin(y * 3.1f + t * 1.3f) + Mth.cos(z * 4.3f - t * 0.9f) * 0.6f;
    }

    static float y(float z, float x, float t) {
        return Mth.sin(z * 2.9f + t * 1.1f) * 0.7f + Mth.cos(x * 3.7f + t * 0.7f) * 0.5f;
    }

    static float z(float x, float y, float t) {
        return Mth.sin(x * 3.3f - t * 1.2f) + Mth.cos(y * 4.1f + t * 1.4f) * 0.6f;
    }
}
