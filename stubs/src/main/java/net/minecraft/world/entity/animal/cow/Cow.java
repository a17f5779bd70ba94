// Stand-in for the host class net.minecraft.world.entity.animal.cow.Cow: not rebuilt; only what the mod calls.
package net.minecraft.world.entity.animal.cow;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

// The mob the mod's commands and dev steps name as "minecraft:cow".
public class Cow extends Mob {
    /**
     * This stub extends Mob directly; in Minecraft the cow is an Animal.
     */
    public Cow(EntityType<? extends Cow> type, Level level) {
        super(type, level);
    }
}
