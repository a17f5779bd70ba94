package fr.jallarex.client.mob;

import com.mojang.logging.LogUtils;

import fr.jallarex.client.mob.mc26.MimicMirror;
import fr.jallarex.client.swarm.BodyCapture;
import fr.jallarex.client.swarm.BodyFrame;
import fr.jallarex.client.swarm.RawQuads;
import fr.jallarex.client.swarm.mc26.ModelDraw;
import fr.jallarex.network.MobForm;
import fr.jallarex.network.PowerState;
import fr.jallarex.power.Hitbox;
import fr.jallarex.power.PowerHitbox;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.armadillo.Armadillo;
import net.minecraft.world.entity.animal.fish.Pufferfish;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/** A client-side imitation of a mob for one mob form.
 *
 * {@link #follow} steps the mimic each tick from the player's position, motion and rotation, and
 * {@link #capture} turns its model into the body frame. */
public final class MobLook {
    private static final Logger LOG = LogUtils.getLogger();

    public final MobForm form;
    /** The imitation itself, dressed with the form's synched data and equipment. */
    public final LivingEntity mimic;

    /** The body frame built from the mimic's model. */
    public final BodyFrame frame = new BodyFrame();

    private final BodyCapture capture = new BodyCapture();
    private final RawQuads quads = new RawQuads();
    /** Set when the last capture got the quads but their textures were not ready yet. */
    private boolean texturesLoading;
    /** Set once the mimic's {@code tick()} has thrown; from then on only its walk animation is
     * updated. */
    private boolean tickBroken;

    private MobLook(MobForm form, LivingEntity mimic) {
        this.form = form;
        this.mimic = mimic;
        // The frame covers heights from the feet up to the form's measured height.
        frame.setHeightRange(0.0f, form.height());
    }

    /** Only living mobs are imitated, never the ender dragon. */
    public static boolean canImitate(Entity entity) {
        return entity instanceof Mob && !(entity instanceof EnderDragon) && entity.isAlive();
    }

    /** Reads the imitable look of a living mob and measures it through a mimic, or returns null if no
     * mimic can be made of it. */
    @Nullable
    public static MobForm describe(LivingEntity target, int serial) {
        // Only values that differ from their defaults are kept. A null list becomes an empty one
        // below.
        List<SynchedEntityData.DataValue<?>> data = target.getEntityData().getNonDefaultValues();

        List<MobForm.Equipment> equipment = new ArrayList<>();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = target.getItemBySlot(slot);
            if (!stack.isEmpty()) {
                // The stack is copied so the form does not share it with the live mob.
                equipment.add(new MobForm.Equipment(slot, stack.copy()));
            }
        }
        // These sizes are provisional. The real ones are measured from the mimic built from this
        // draft.
        MobForm draft = new MobForm(serial, target.getType(),
                data != null ? List.copyOf(data) : List.of(),
                List.copyOf(equipment), 1.0F, 1.0F, 0.5F);
        MobLook look = create(draft, target.level());
        if (look == null) {
            return null;
        }

        // The mimic is measured standing, matching the pose that sanitize() forces.
        EntityDimensions size = look.mimic.getDimensions(Pose.STANDING);
        float eye = size.eyeHeight();
        // Each size is clamped to a sane range. A 20-block-wide mob is recorded as 16, and a 0.05
        // height as 0.1.
        return new MobForm(serial, draft.type(), draft.data(), draft.equipment(),
                Mth.clamp(Hitbox.width(size), 0.1F, 16.0F),
                Mth.clamp(Hitbox.height(size), 0.1F, 16.0F),
                Mth.clamp(eye, 0.0F, 16.0F));
    }

    /** A bare mimic of the given type, or null if it cannot be created or is not imitable. */
    @Nullable
    public static LivingEntity sample(EntityType<?> type, Level level) {
        Entity entity;
        try {
            entity = MimicMirror.create(type, level);
        } catch (RuntimeException e) {
            LOG.warn("Skin Deep: unable to create a {}", type, e);
            return null;
        }
        // Entities that are not mobs, are dead, or are the ender dragon yield null.
        return canImitate(entity) ? (LivingEntity) entity : null;
    }

    /** Creates the mimic for a form and dresses it with the form's data and equipment, or returns null
     * if it cannot be created or is not a living entity. */
    @Nullable
    public static MobLook create(MobForm form, Level level) {
        Entity entity;
        try {
            // Unlike sample(), this accepts any living entity and does not check canImitate().
            entity = MimicMirror.create(form.type(), level);
        } catch (RuntimeException e) {
            LOG.warn("Skin Deep: unable to create the mimic of {}", form, e);
            return null;
        }
        if (entity instanceof LivingEntity living) {
            try {
                if (!form.data().isEmpty()) {
                    // If the data does not fit this type, the mimic keeps its defaults but is
                    // still used.
                    living.getEntityData().assignValues(form.data());
                }
            } catch (RuntimeException e) {
                LOG.warn("Skin Deep: unreadable look for {}", form, e);
            }
            for (MobForm.Equipment piece : form.equipment()) {
                // The stack is copied so the mimic never changes the form's own stack.
                living.setItemSlot(piece.slot(), piece.stack().copy());
            }
            // This runs after the data is assigned, since that data can carry flags such as
            // invisible or on fire.
            sanitize(living);
            return new MobLook(form, living);
        }
        return null;
    }

    /** Clears the states copied from the original mob that should not show on the imitation. */
    private static void sanitize(LivingEntity mimic) {
        mimic.setInvisible(false);
        mimic.setGlowingTag(false);
        mimic.setSharedFlagOnFire(false);
        mimic.setRemainingFireTicks(0);
        mimic.setSprinting(false);
        mimic.setShiftKeyDown(false);
        mimic.setSwimming(false);
        mimic.setCustomNameVisible(false);
        mimic.setPose(Pose.STANDING);
        mimic.clearSleepingPos();
        if (mimic instanceof Mob mob) {
            mob.setAggressive(false);
        }
        if (mimic instanceof TamableAnimal tamable) {
            tamable.setInSittingPose(false);
        }
        // With no physics, the mimic's own tick does not collide with the world. Its position
        // always comes from the player.
        mimic.noPhysics = true;
    }

    /** Steps the imitation one tick, to wherever and however the player is now. */
    public void follow(Player player) {
        LivingEntity m = mimic;
        m.setOldPosAndRot();
        m.tickCount++;
        // Place the mimic before its tick so the tick sees the player's position and motion.
        place(player);
        m.setDeltaMovement(player.getDeltaMovement());
        m.setOnGround(player.onGround());
        pose(player);
        // After one failure the tick is never retried for this mimic.
        if (!tickBroken) {
            try {
                m.tick();
            } catch (RuntimeException e) {
                tickBroken = true;
                LOG.warn("Skin Deep: the mimic of {} does not support its tick, reduced animation",
                        form, e);
            }
        }
        if (tickBroken) {
            // Fallback: only update the walk animation.
            m.calculateEntityAnimation(false);
        }
        // The tick may have moved the mimic, so put it back on the player.
        place(player);
        m.setOnGround(player.onGround());
        m.yBodyRotO = player.yBodyRotO;
        m.yBodyRot = player.yBodyRot;
        m.yHeadRotO = player.yHeadRotO;
        m.yHeadRot = player.yHeadRot;
        MimicMirror.copySwing(player, m);
        m.hurtTime = player.hurtTime;
        m.hurtDuration = player.hurtDuration;
        m.deathTime = player.deathTime;
        // Fire is cleared every tick so the mimic never shows as burning, whatever its tick did.
        m.setRemainingFireTicks(0);
    }

    /** Mirrors the player's mob pose onto mimics that have one: a puffed pufferfish, a swelling
     * creeper, a scared armadillo. */
    private void pose(Player player) {
        PowerState state = PowerHitbox.stateOf(player);
        boolean posed = state != null && state.mobPose();
        if (mimic instanceof Pufferfish fish) {
            // 2 is fully puffed, 0 deflated.
            if (fish.getPuffState() != (posed ? 2 : 0)) {
                fish.setPuffState(posed ? 2 : 0);
            }
        } else if (mimic instanceof Creeper creeper) {
            // The swell direction is set every tick: 1 swells towards exploding, -1 shrinks back.
            creeper.setSwellDir(posed ? 1 : -1);
        } else if (mimic instanceof Armadillo armadillo) {
            Armadillo.ArmadilloState want =
                    posed ? Armadillo.ArmadilloState.SCARED : Armadillo.ArmadilloState.IDLE;
            if (armadillo.getState() != want) {
                // The state is switched only on change, so a running transition is not restarted
                // each tick.
                armadillo.switchToState(want);
            }
        }
    }

    /** Copies the player's current and previous position and rotation onto the imitation. */
    private void place(Player player) {
        LivingEntity m = mimic;
        m.setPos(player.getX(), player.getY(), player.getZ());
        m.xo = player.xo;
        m.yo = player.yo;
        m.zo = player.zo;
        m.xOld = player.xOld;
        m.yOld = player.yOld;
        m.zOld = player.zOld;
        m.yRotO = player.yRotO;
        m.setYRot(player.getYRot());
        m.xRotO = player.xRotO;
        m.setXRot(player.getXRot());
    }

    /** Captures the mimic's model into the body frame. Returns false when nothing was captured, the
     * textures are still loading, or the quad count is empty or too large. */
    public boolean capture(float partialTick) {
        // The flag is cleared first so it reflects only this capture.
        texturesLoading = false;
        if (!capture.captureEntity(mimic, partialTick, quads)) {
            return false;
        }
        if (!quads.imagesReady()) {
            texturesLoading = true;
            return false;
        }

        frame.update(quads);
        // The frame is already updated even when this returns false for a count of zero or over
        // 20000.
        return frame.count > 0 && frame.count <= 20000;
    }

    public boolean texturesLoading() {
        return texturesLoading;
    }

    public LivingEntity mimic() {
        return mimic;
    }

    public float shadowRadius() {
        return ModelDraw.shadowRadius(mimic);
    }
}
