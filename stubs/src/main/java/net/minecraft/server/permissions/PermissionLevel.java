// Stand-in for the host class net.minecraft.server.permissions.PermissionLevel: not rebuilt; only what the mod calls.
package net.minecraft.server.permissions;

public enum PermissionLevel {
    ALL,
    MODERATORS,
    GAMEMASTERS,
    ADMINS,
    OWNERS
}
