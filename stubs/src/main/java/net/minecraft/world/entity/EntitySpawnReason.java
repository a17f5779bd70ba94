// Stand-in for the host class net.minecraft.world.entity.EntitySpawnReason: not rebuilt; only what the mod calls.
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    LOAD, TRIGGERED
}
