// Stand-in for the host class net.neoforged.neoforge.event.EventHooks: not rebuilt; only what the mod calls.
package net.neoforged.neoforge.event;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.block.PlaceBlockEvent;

public class EventHooks {
    // True when a listener cancelled the placement.
    public static boolean onBlockPlace(Entity entity, BlockSnapshot snapshot, Direction face) {
        return NeoForge.EVENT_BUS.post(new PlaceBlockEvent(entity, snapshot, face)).isCanceled();
    }
}
