// Stand-in for the host class net.minecraft.client.server.IntegratedServer: not rebuilt; only what the mod calls.
package net.minecraft.client.server;

import java.nio.file.Path;

public class IntegratedServer extends net.minecraft.server.MinecraftServer {
    public IntegratedServer(Path worldDir) {
        super(worldDir);
    }
}
