// Stand-in for the host class net.minecraft.client.multiplayer.MultiPlayerGameMode: not rebuilt; only what the mod calls.
package net.minecraft.client.multiplayer;

public class MultiPlayerGameMode {
    private boolean isDestroying;

    public boolean isDestroying() {
        return isDestroying;
    }
}
