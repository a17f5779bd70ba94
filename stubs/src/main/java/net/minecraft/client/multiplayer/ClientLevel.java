// Stand-in for the host class net.minecraft.client.multiplayer.ClientLevel: not rebuilt; only what the mod calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    // Section ranges marked for a rebuild, as {minX, minY, minZ, maxX, maxY, maxZ}; the renderer takes them.
    public final List<int[]> dirtySections = new ArrayList<>();

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    public List<Entity> entitiesForRendering() {
        return entities;
    }

    public void setSectionRangeDirty(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        dirtySections.add(new int[] {minX, minY, minZ, maxX, maxY, maxZ});
    }
}
