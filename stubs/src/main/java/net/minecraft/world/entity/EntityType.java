// Stand-in for the host class net.minecraft.world.entity.EntityType: not rebuilt; only what the mod calls.
package net.minecraft.world.entity;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class EntityType<T extends Entity> {
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    @Nullable private final EntityFactory<T> factory;
    private final EntityDimensions dimensions;
    private final boolean fireImmune;
    private final Holder<EntityType<?>> holder = Holder.direct(this);

    // A null factory marks a type the level cannot build on its own (the player).
    public EntityType(@Nullable EntityFactory<T> factory, EntityDimensions dimensions, boolean fireImmune) {
        this.factory = factory;
        this.dimensions = dimensions;
        this.fireImmune = fireImmune;
    }

    /**
     * Both Minecraft and this stub ignore the reason, but this stub leaves out Minecraft's check
     * that the type's feature flags are enabled in the level, which yields null when they are not.
     */
    @Nullable
    public T create(Level level, EntitySpawnReason reason) {
        return factory == null ? null : factory.create(this, level);
    }

    @Nullable
    public T create(Level level, EntitySpawnRequest request) {
        return create(level, request.reason());
    }

    public EntityDimensions getDimensions() { return dimensions; }

    public boolean fireImmune() { return fireImmune; }

    public Holder<EntityType<?>> builtInRegistryHolder() { return holder; }

    public Component getDescription() {
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return Component.translatable(id == null ? "entity.unregistered" : "entity." + id.getNamespace() + "." + id.getPath());
    }

    @Override
    public String toString() {
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return id == null ? "unregistered entity type" : id.toString();
    }
}
