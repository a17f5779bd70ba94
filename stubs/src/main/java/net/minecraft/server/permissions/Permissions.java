// Stand-in for the host class net.minecraft.server.permissions.Permissions: not rebuilt; only what the mod calls.
package net.minecraft.server.permissions;

public class Permissions {
    public static final Permission COMMANDS_GAMEMASTER = new Permission("commands/gamemaster", PermissionLevel.GAMEMASTERS);
}
