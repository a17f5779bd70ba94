// Stand-in for the host class net.minecraft.world.entity.player.Player: not rebuilt; only what the mod calls.
package net.minecraft.world.entity.player;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private static final EntityDimensions STANDING = EntityDimensions.scalable(0.6F, 1.8F).withEyeHeight(1.62F);
    private static final Map<Pose, EntityDimensions> POSES = Map.of(
            Pose.STANDING, STANDING,
            Pose.SLEEPING, EntityDimensions.fixed(0.2F, 0.2F).withEyeHeight(0.2F),
            Pose.FALL_FLYING, EntityDimensions.scalable(0.6F, 0.6F).withEyeHeight(0.4F),
            Pose.SWIMMING, EntityDimensions.scalable(0.6F, 0.6F).withEyeHeight(0.4F),
            Pose.CROUCHING, EntityDimensions.scalable(0.6F, 1.5F).withEyeHeight(1.27F));

    private final String name;
    private final Abilities abilities = new Abilities();
    private final Inventory inventory = new Inventory();
    private final FoodData foodData = new FoodData();
    private final Set<PlayerModelPart> shownParts = EnumSet.allOf(PlayerModelPart.class);
    public int experienceLevel;

    protected Player(Level level, String name) {
        super(EntityTypes.PLAYER, level);
        this.name = name;
        getAttributes().add(Attributes.MOVEMENT_SPEED, 0.1);
        refreshDimensions();
    }

    @Override
    public Component getName() { return Component.literal(name); }

    @Override
    public void tick() {
        super.tick();
        updatePlayerPose();
    }

    // Gliding, swimming, crouching on the ground, else standing.
    protected void updatePlayerPose() {
        // Unlike the game, there is no spin-attack pose and no check that the player fits; the
        // game drops to crouching or swimming when the chosen pose would collide.
        Pose pose = isFallFlying() ? Pose.FALL_FLYING
                : isSleeping() ? Pose.SLEEPING
                : isSwimming() ? Pose.SWIMMING
                : isShiftKeyDown() && !abilities.flying ? Pose.CROUCHING
                : Pose.STANDING;
        setPose(pose);
    }

    /**
     * Spin-attack and dying poses fall back to standing size here, while the game gives them small
     * boxes.
     */
    public EntityDimensions getDefaultDimensions(Pose pose) { return POSES.getOrDefault(pose, STANDING); }

    @Override
    public EntityDimensions getDimensions(Pose pose) { return getDefaultDimensions(pose); }

    public Abilities getAbilities() { return abilities; }

    public Inventory getInventory() { return inventory; }

    // The server player sends the abilities to its client.
    public void onUpdateAbilities() {}

    public boolean mayBuild() { return abilities.mayBuild; }

    public boolean isCreative() { return abilities.instabuild; }

    public boolean isLocalPlayer() { return false; }

    // Shown by the client player, sent by the server player.
    public void sendOverlayMessage(Component message) {}

    public FoodData getFoodData() { return foodData; }

    /**
     * Only the level moves here, floored at 0; the game also clears progress and total experience
     * at 0, and plays a sound on every fifth level gained.
     */
    public void giveExperienceLevels(int levels) { experienceLevel = Math.max(0, experienceLevel + levels); }

    public void startFallFlying() { fallFlying = true; }

    public boolean isModelPartShown(PlayerModelPart part) { return shownParts.contains(part); }

    public void setModelPartShown(PlayerModelPart part, boolean shown) {
        if (shown) shownParts.add(part); else shownParts.remove(part);
    }
}
