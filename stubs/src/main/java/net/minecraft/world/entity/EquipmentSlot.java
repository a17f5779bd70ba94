// Stand-in for the host class net.minecraft.world.entity.EquipmentSlot: not rebuilt; only what the mod calls.
package net.minecraft.world.entity;

/**
 * Minecraft's EquipmentSlot also carries each slot's type and index; this stub has only the names.
 */
public enum EquipmentSlot {
    MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD, BODY
}
