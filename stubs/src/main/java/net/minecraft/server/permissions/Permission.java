// Stand-in for the host class net.minecraft.server.permissions.Permission: not rebuilt; only what the mod calls.
package net.minecraft.server.permissions;

// A named right, held by whoever has at least its level.
public record Permission(String id, PermissionLevel level) {}
