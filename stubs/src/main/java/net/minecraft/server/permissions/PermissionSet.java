// Stand-in for the host class net.minecraft.server.permissions.PermissionSet: not rebuilt; only what the mod calls.
package net.minecraft.server.permissions;

// The rights of a player or command source, as one level.
public record PermissionSet(PermissionLevel level) {
    public static final PermissionSet NONE = new PermissionSet(PermissionLevel.ALL);
    public static final PermissionSet OWNER = new PermissionSet(PermissionLevel.OWNERS);

    public boolean hasPermission(Permission permission) {
        return level.compareTo(permission.level()) >= 0;
    }
}
