// Stand-in for the host class net.minecraft.network.protocol.game.ClientboundExplodePacket: not rebuilt; only what the mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.world.phys.Vec3;

/**
 * Only the centre is carried here; the game's packet also carries knockback, particle and sound.
 */
public record ClientboundExplodePacket(Vec3 center) {}
