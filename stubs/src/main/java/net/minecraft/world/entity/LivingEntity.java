// Stand-in for the host class net.minecraft.world.entity.LivingEntity: not rebuilt; only what the mod calls.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Unlike Minecraft's LivingEntity, this stub has no armour or effect damage reduction, no drowning
 * damage and no death removal.
 */
public abstract class LivingEntity extends Entity {
    // The kind of swing an arm makes; it lasts this many ticks.
    public record SwingDescription(int duration) {
        public static final SwingDescription DEFAULT = new SwingDescription(6);
    }

    public static class SwingState {
        @Nullable private SwingDescription currentSwing;
        private int ticks;
        private float oldAnimation;
        private float animation;
    }

    private final SwingState swingState = new SwingState();
    private final AttributeMap attributes = new AttributeMap();
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    public float yBodyRot, yBodyRotO;
    public float yHeadRot, yHeadRotO;
    public int hurtTime, hurtDuration;
    public int deathTime;
    // The movement input: left, up, forward.
    public float xxa, yya, zza;
    @Nullable private LivingEntity lastHurtByMob;
    private float health;
    private float absorptionAmount;
    private int arrowCount;
    protected boolean fallFlying;
    private int fallFlyingTicks;
    private boolean autoSpinAttack;
    @Nullable private BlockPos sleepingPos;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        attributes.add(Attributes.MAX_HEALTH, 20.0);
        attributes.add(Attributes.MOVEMENT_SPEED, 0.7);
        attributes.add(Attributes.KNOCKBACK_RESISTANCE, 0.0);
        attributes.add(Attributes.STEP_HEIGHT, 0.6);
        attributes.add(Attributes.JUMP_STRENGTH, 0.42);
        attributes.add(Attributes.SAFE_FALL_DISTANCE, 3.0);
        attributes.add(Attributes.FALL_DAMAGE_MULTIPLIER, 1.0);
        health = getMaxHealth();
    }

    @Override
    public void tick() {
        super.tick();
        if (hurtTime > 0) hurtTime--;
        // This stub only counts deathTime up; in Minecraft the dead entity is removed once
        // deathTime reaches 20.
        if (isDeadOrDying()) deathTime++;
        activeEffects.values().removeIf(effect -> !effect.tick());
        fallFlyingTicks = fallFlying ? fallFlyingTicks + 1 : 0;
        SwingState s = swingState;
        s.oldAnimation = s.animation;
        if (s.currentSwing != null && ++s.ticks >= s.currentSwing.duration()) {
            s.currentSwing = null;
            s.ticks = 0;
        }
        s.animation = s.currentSwing == null ? 0.0F : (float) s.ticks / s.currentSwing.duration();
        // Air runs out while the eyes are under water, unless it breathes there, and comes back out of it.
        if (isUnderWater() && !canBreatheUnderwater()) setAirSupply(getAirSupply() - 1);
        else if (getAirSupply() < getMaxAirSupply()) setAirSupply(Math.min(getAirSupply() + 4, getMaxAirSupply()));
        // This stub deals no drowning damage when the air supply runs out, unlike Minecraft.
        if (onClimbable()) resetFallDistance();
        travel(new Vec3(xxa, yya, zza));
        // Entities it touches are pushed away.
        for (Entity other : level().getEntities(this, getBoundingBox(), Entity::isPushable)) other.push(this);
    }

    // The input turns into motion; only swimming is modelled.
    public void travel(Vec3 input) {
        if (isInWater()) travelInWater(input);
    }

    protected void travelInWater(Vec3 input) {
        moveRelative(0.02F, input);
    }

    @Override
    public boolean isPushable() { return isAlive() && !isSpectator(); }

    // Walking animation; the stand-in draws none.
    public void calculateEntityAnimation(boolean flying) {}

    @Override
    public void setYHeadRot(float yHeadRot) { this.yHeadRot = yHeadRot; }

    // -- attributes --------------------------------------------------------

    public AttributeMap getAttributes() { return attributes; }

    @Nullable public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }

    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }

    @Override
    public float maxUpStep() { return (float) getAttributeValue(Attributes.STEP_HEIGHT); }

    public boolean canBreatheUnderwater() { return false; }

    /**
     * Always false in this stub; in Minecraft it is true on ladders, vines and other climbable
     * blocks.
     */
    public boolean onClimbable() { return false; }

    public void jumpFromGround() {
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x, Math.max(getAttributeValue(Attributes.JUMP_STRENGTH), motion.y), motion.z);
        needsSync = true;
    }

    // -- health ------------------------------------------------------------

    public float getHealth() { return health; }

    public void setHealth(float health) { this.health = Math.max(0.0F, Math.min(health, getMaxHealth())); }

    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }

    public float getAbsorptionAmount() { return absorptionAmount; }

    public boolean isDeadOrDying() { return health <= 0.0F; }

    @Override
    public boolean isAlive() { return super.isAlive() && !isDeadOrDying(); }

    public int getArrowCount() { return arrowCount; }

    public void setArrowCount(int count) { arrowCount = count; }

    // A fall past the safe distance hurts by a point a block, scaled by the multipliers.
    @Override
    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
        int damage = calculateFallDamage(fallDistance, multiplier);
        return damage > 0 && hurt(source, damage);
    }

    protected int calculateFallDamage(double fallDistance, float multiplier) {
        double blocks = fallDistance - getAttributeValue(Attributes.SAFE_FALL_DISTANCE);
        return (int) Math.max(0.0, Math.ceil(blocks * multiplier * getAttributeValue(Attributes.FALL_DAMAGE_MULTIPLIER)));
    }

    public void setLastHurtByMob(@Nullable LivingEntity attacker) { lastHurtByMob = attacker; }

    // The loader's listeners may change the amount; absorption takes the damage first, then health.
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Here the whole amount lands at once: there is no armour, enchantment or resistance
        // reduction and no invulnerability ticks after a hit, unlike Minecraft.
        if (isInvulnerable() || isDeadOrDying() || amount <= 0.0F || source.is(DamageTypeTags.IS_FIRE) && fireImmune()) return false;
        if (source.getEntity() instanceof LivingEntity attacker) setLastHurtByMob(attacker);
        amount = NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, source, amount)).getNewDamage();
        float absorbed = Math.min(absorptionAmount, amount);
        absorptionAmount -= absorbed;
        setHealth(health - (amount - absorbed));
        hurtTime = hurtDuration = 10;
        level.broadcastDamageEvent(this, source);
        return true;
    }

    // The client's side of a damage event sent by the server.
    public void handleDamageEvent(DamageSource source) {
        hurtTime = hurtDuration = 10;
    }

    // Whether nothing solid stands between the eyes of both.
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        Vec3 from = getEyePosition();
        Vec3 to = other.getEyePosition();
        if (to.distanceTo(from) > 128.0) return false;
        return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    // -- effects -------------------------------------------------------------

    public boolean addEffect(MobEffectInstance effect) {
        // This stub always replaces any effect of the same kind and returns true; Minecraft first
        // checks whether the entity can be affected and merges with an effect it already has.
        activeEffects.put(effect.getEffect(), effect);
        return true;
    }

    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect); }

    @Nullable public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect); }

    // -- equipment -----------------------------------------------------------

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }

    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }

    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    /**
     * Always RIGHT in this stub; in Minecraft players choose their main arm and mobs can be
     * left-handed.
     */
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    // -- states --------------------------------------------------------------

    public boolean isFallFlying() { return fallFlying; }

    public int getFallFlyingTicks() { return fallFlyingTicks; }

    public boolean isAutoSpinAttack() { return autoSpinAttack; }

    public boolean isSleeping() { return sleepingPos != null; }

    public void clearSleepingPos() { sleepingPos = null; }

    public void swing(InteractionHand hand) {
        if (swingState.currentSwing == null || swingState.ticks >= swingState.currentSwing.duration() / 2) {
            swingState.currentSwing = SwingDescription.DEFAULT;
            swingState.ticks = -1;
        }
    }

    public boolean isSwinging() { return swingState.currentSwing != null; }
}
