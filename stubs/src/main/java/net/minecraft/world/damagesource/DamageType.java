// Stand-in for the host class net.minecraft.world.damagesource.DamageType: not rebuilt; only what the mod calls.
package net.minecraft.world.damagesource;

public record DamageType(String msgId) {}
