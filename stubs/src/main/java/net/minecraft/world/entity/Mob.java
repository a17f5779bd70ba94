// Stand-in for the host class net.minecraft.world.entity.Mob: not rebuilt; only what the mod calls.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public abstract class Mob extends LivingEntity {
    protected final GoalSelector goalSelector = new GoalSelector();
    protected final GoalSelector targetSelector = new GoalSelector();
    protected PathNavigation navigation;
    @Nullable private LivingEntity target;
    private boolean aggressive;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        getAttributes().add(Attributes.ATTACK_DAMAGE, 2.0);
        navigation = createNavigation(level);
        registerGoals();
    }

    // On the server the mob picks its target, and hits a target in reach once a second.
    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel server) || !isAlive()) return;
        targetSelector.tick();
        // Here the mob itself hits a target within 2 blocks every 20 ticks, and goalSelector is
        // never ticked; in Minecraft melee comes from goals and both selectors run.
        if (target != null && target.isAlive() && tickCount % 20 == 0 && distanceToSqr(target) <= 4.0) doHurtTarget(server, target);
    }

    public boolean doHurtTarget(ServerLevel level, Entity target) {
        return target.hurtServer(level, damageSources().mobAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
    }

    protected PathNavigation createNavigation(Level level) { return new PathNavigation(this, level); }

    // Where a mob adds its goals.
    protected void registerGoals() {}

    public PathNavigation getNavigation() { return navigation; }

    @Nullable public LivingEntity getTarget() { return target; }

    public void setTarget(@Nullable LivingEntity target) { this.target = target; }

    public void setAggressive(boolean aggressive) { this.aggressive = aggressive; }
}
