package fr.jallarex.client.mob.mc26;

import fr.jallarex.mixin.client.mc26.LivingEntityAccess;
import fr.jallarex.mixin.client.mc26.SwingStateAccess;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Holds only static helpers, so it cannot be instantiated.
 */
public final class MimicMirror {

    private MimicMirror() {}

    // A dedicated negative id space for local mirrors, counting down.
    private static int nextId = -1_000_000;

    /// Builds the target type as a client entity under a local id of its own.
    @Nullable public static Entity create(EntityType<?> type, Level level) {
        Entity entity = type.create(level, new EntitySpawnRequest(EntitySpawnReason.LOAD, true));
        // Ids count down from -1,000,000, one per created mirror. A null result leaves the counter
        // untouched.
        if (entity != null) entity.setId(nextId--);
        return entity;
    }

    /// Copies the arm swing state of one entity onto another.
    public static void copySwing(LivingEntity from, LivingEntity to) {
        SwingStateAccess source = (SwingStateAccess)((LivingEntityAccess)from).jallarex$swingState();
        SwingStateAccess target = (SwingStateAccess)((LivingEntityAccess)to).jallarex$swingState();
        // The old and current animation values are both copied, so interpolation between them on
        // the target matches the source.
        target.jallarex$setCurrentSwing(source.jallarex$currentSwing());
        target.jallarex$setTicks(source.jallarex$ticks());
        target.jallarex$setOldAnimation(source.jallarex$oldAnimation());
        target.jallarex$setAnimation(source.jallarex$animation());
    }
}
