// Stand-in for the host class net.minecraft.server.level.ServerPlayer: not rebuilt; only what the mod calls.
package net.minecraft.server.level;

import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.GameType;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.NameAndId;

// A player on the server, with his connection and his rights.
public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);
    private final String name;
    private PermissionSet permissions = PermissionSet.NONE;
    private GameType gameMode = GameType.SURVIVAL;

    public ServerPlayer(ServerLevel level, String name) {
        super(level, name);
        this.name = name;
    }

    @Override
    public ServerLevel level() { return (ServerLevel) super.level(); }

    public NameAndId nameAndId() { return new NameAndId(getUUID(), name); }

    // The game mode sets the abilities that go with it, and his client is told.
    public boolean setGameMode(GameType mode) {
        if (mode == gameMode) return false;
        gameMode = mode;
        // Only instabuild, mayfly and flying change here. The game also makes creative and
        // spectator players invulnerable, and it sets spectators flying.
        getAbilities().instabuild = mode == GameType.CREATIVE;
        getAbilities().mayfly = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        if (!getAbilities().mayfly) getAbilities().flying = false;
        onUpdateAbilities();
        return true;
    }

    // His abilities are sent to his client.
    @Override
    public void onUpdateAbilities() { connection.abilities.accept(this); }

    // The text crosses to his client's action bar.
    @Override
    public void sendOverlayMessage(Component message) { connection.overlayMessages.accept(message); }

    public GameType gameMode() { return gameMode; }

    @Override
    public boolean isSpectator() { return gameMode == GameType.SPECTATOR; }

    public PermissionSet permissions() { return permissions; }
    public void setPermissions(PermissionSet permissions) { this.permissions = permissions; }
}
