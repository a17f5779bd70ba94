// Stand-in for the host class net.minecraft.world.entity.ai.navigation.PathNavigation: not rebuilt; only what the mod calls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

// How a mob finds its way; the stand-in has no pathfinding, only the kind.
public class PathNavigation {
    protected final Mob mob;
    protected final Level level;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }
}
