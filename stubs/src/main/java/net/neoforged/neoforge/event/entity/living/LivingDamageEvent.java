// Stand-in for the host class net.neoforged.neoforge.event.entity.living.LivingDamageEvent: not rebuilt; only what the mod calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingDamageEvent extends net.neoforged.bus.api.Event {
    private final LivingEntity entity;
    private final DamageSource source;

    protected LivingDamageEvent(LivingEntity entity, DamageSource source) {
        this.entity = entity;
        this.source = source;
    }

    public LivingEntity getEntity() { return entity; }
    public DamageSource getSource() { return source; }

    // Posted before the damage is applied; listeners may change the amount.
    public static class Pre extends LivingDamageEvent {
        private final float originalDamage;
        /**
         * A plain float here; NeoForge's Pre keeps the amount in a DamageContainer.
         */
        private float newDamage;

        public Pre(LivingEntity entity, DamageSource source, float damage) {
            super(entity, source);
            this.originalDamage = damage;
            this.newDamage = damage;
        }

        public float getNewDamage() { return newDamage; }
        public void setNewDamage(float damage) { newDamage = damage; }
    }
}
