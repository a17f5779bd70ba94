// Stand-in for the host class net.neoforged.neoforge.event.level.block.PlaceBlockEvent: not rebuilt; only what the mod calls.
package net.neoforged.neoforge.event.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.util.BlockSnapshot;

// An entity placed a block (posted by EventHooks.onBlockPlace); cancelling it refuses the placement.
public class PlaceBlockEvent extends net.neoforged.bus.api.Event implements ICancellableEvent {
    private final Entity entity;
    private final BlockSnapshot snapshot;
    private final Direction face;

    public PlaceBlockEvent(Entity entity, BlockSnapshot snapshot, Direction face) {
        this.entity = entity;
        this.snapshot = snapshot;
        this.face = face;
    }

    public Entity getEntity() { return entity; }
    public BlockSnapshot getSnapshot() { return snapshot; }
}
