// Stand-in for the host class net.minecraft.world.entity.ExperienceOrb: not rebuilt; only what the mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

// A registered entity that is no mob: "/jallarex forms ... learn experience_orb" names it.
public class ExperienceOrb extends Entity {
    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }
}
