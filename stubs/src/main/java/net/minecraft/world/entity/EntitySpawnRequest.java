// Stand-in for the host class net.minecraft.world.entity.EntitySpawnRequest: not rebuilt; only what the mod calls.
package net.minecraft.world.entity;

// The reason an entity is built, and a flag the stand-in only carries along.
public record EntitySpawnRequest(EntitySpawnReason reason, boolean flag) {}
