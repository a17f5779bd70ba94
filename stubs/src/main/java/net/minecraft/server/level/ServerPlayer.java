// Stand-in for the host class net.minecraft.server.level.ServerPlayer: not rebuilt; only what the mod calls.
package net.minecraft.server.level;

import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.NameAndId;

// A player on the server, with his connection and his rights.
public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);
    private final String name;
    private PermissionSet permissions = PermissionSet.NONE;

    public ServerPlayer(ServerLevel level, String name) {
        super(level, name);
        this.name = name;
    }

    @Override
    public ServerLevel level() { return (ServerLevel) super.level(); }

    public NameAndId nameAndId() { return new NameAndId(getUUID(), name); }

    public PermissionSet permissions() { return permissions; }
    public void setPermissions(PermissionSet permissions) { this.permissions = permissions; }
}
