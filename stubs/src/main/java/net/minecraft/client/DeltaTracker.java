// Stand-in for the host class net.minecraft.client.DeltaTracker: not rebuilt; only what the mod calls.
package net.minecraft.client;

public class DeltaTracker {
    // Share of the current tick elapsed at this frame, 0 to 1.
    public float partialTick;

    /**
     * This stub ignores runsNormally; the game's timer picks its running or paused partial tick by
     * it.
     */
    public float getGameTimeDeltaPartialTick(boolean runsNormally) {
        return partialTick;
    }
}
