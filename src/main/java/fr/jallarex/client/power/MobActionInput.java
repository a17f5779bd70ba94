/*
 * Sends one mob action per key press to the server and runs the parts of those actions that move
 * the local player. tryUse resolves a target according to the action's aim and checks the
 * cooldown. It then lets startOwnPart apply local motion or refuse, and only afterwards stamps the
 * cooldown and sends a MobActionPayload. tick runs with the current form: a new form serial clears
 * the pose, wind-up and ram, and after that tick drives the ram thrust, unrolling and the wind-up
 * timeout. exploded ends the wind-up early when an explosion lands near the player.
 */
package fr.jallarex.client.power;

import fr.jallarex.client.Hud;
import fr.jallarex.network.MobActionPayload;
import fr.jallarex.network.MobForm;
import fr.jallarex.network.JallaRexNetwork;
import fr.jallarex.power.MobAction;
import fr.jallarex.power.MobActions;
import fr.jallarex.power.MobPowers;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * One mob action's way to the server, plus the purely-local motion those actions need: the
 * dash / swim-dash velocity, ink's recoil push, the ram's in-flight thrust and the explode wind-up.
 */
final class MobActionInput
{
        /** Ram thrust in blocks/tick. */
        private static final double RAM_SPEED = 0.6;
        /** Forward and upward shove of the dash. */
        private static final double DASH_FORWARD = 1.0;
        /**
         * Set outright as the vertical velocity rather than added, so every dash lifts the same
         * amount however the player was moving.
         */
        private static final double DASH_UP = 0.5;
        /** Forward shove of the swim dash, taken off the look vector. */
        private static final double SWIM_DASH = 1.2;
        /** Ink-cloud recoil shove, off the look vector. */
        private static final double INK_PUSH = 0.9;
        /** Ticks after which a wind-up that never exploded is abandoned. */
        private static final int FUSE_GIVE_UP = 80;

        /**
         * Game tick of each action's last accepted use, written only after startOwnPart agrees, so
         * refused presses never start a cooldown; a form change does not clear it.
         */
        private final Map<MobAction, Long> lastUse = new EnumMap<>(MobAction.class);
        /**
         * Toggled by roll-up and puff-up and set by the explode wind-up; form changes, unrolling,
         * an explosion or the wind-up timeout clear it.
         */
        private boolean pose;
        /** Tick the wind-up began, or -1 when not winding up. */
        private long fuseStart = -1L;
        /**
         * Remaining ticks of ram thrust; zero means not ramming.
         */
        private int ramTicks;
        private Vec3 ramDir = Vec3.ZERO;
        /**
         * Form serial last seen by tick, with a null form mapped to Integer.MIN_VALUE, so the
         * first tick without a form resets nothing.
         */
        private int serial = Integer.MIN_VALUE;

        boolean pose()
        {
                return this.pose;
        }

        /** Uses this tick's action if one is bound to the current form; true means the key was handled. */
        boolean tryUse(LocalPlayer player)
        {
                // Null means the current form has no action, and the key is reported unhandled.
                MobAction action = MobActions.allowed(player);

                if (action == null)
                        return false;

                // A running wind-up swallows the key until it ends.
                if (this.fuseStart >= 0L)
                        return true;

                long now = player.level().getGameTime();
                Long last = this.lastUse.get(action);
                // In creative only cooldowns longer than 1200 ticks are skipped; shorter ones
                // still apply.
                boolean skip = player.isCreative() && action.cooldown > 1200;

                // Elapsed time is counted in game ticks: with cooldown 300, a use at tick 1000 and
                // now 1100, 100 < 300 refuses the press.
                if (last != null && now - last < action.cooldown && !skip)
                {
                        // Only cooldowns of at least 200 ticks show a message, and the remaining
                        // seconds round up: 200 ticks left gives (200+19)/20 = 10, 201 gives 11.
                        if (action.cooldown >= 200)
                                Hud.actionBar(player, Component.translatable("jallarex.msg.mob_action_cooldown",
                                        Component.translatable("jallarex.mob_action." + action.id()), (action.cooldown - (now - last) + 19) / 20));
                        return true;
                }

                // Resolve the target before touching anything: a key pressed at nothing does nothing.
                Vec3 target = player.getEyePosition();
                // -1 tells the server no entity was aimed at.
                int entityId = -1;

                switch (action.aim)
                {
                        case SPOT ->
                        {
                                // The pick ignores fluids; a null spot ends the press with a
                                // message and no cooldown.
                                Vec3 spot = MobPowers.teleportSpot(player, player.pick(action.range, 1.0F, false));

                                if (spot == null)
                                {
                                        Hud.actionBar(player, Component.translatable("jallarex.msg.teleport_nowhere"));
                                        return true;
                                }
                                target = spot;
                        }
                        case BLOCK ->
                        {
                                HitResult hit = player.pick(action.range, 1.0F, false);

                                // A miss still comes back as a BlockHitResult, so the type has to
                                // be checked as well.
                                if (!(hit instanceof BlockHitResult block) || hit.getType() == HitResult.Type.MISS)
                                {
                                        Hud.actionBar(player, Component.translatable("jallarex.msg.mob_action_no_block"));
                                        return true;
                                }
                                Direction face = block.getDirection();
                                // Moves 0.05 blocks against the face's outward normal, into the
                                // hit block: a top-face hit at y 65.0 becomes 64.95.
                                target = block.getLocation().subtract(face.getStepX() * 0.05, face.getStepY() * 0.05, face.getStepZ() * 0.05);
                        }
                        case ENTITY ->
                        {
                                Entity aimed = aimedEntity(player, action.range);

                                if (aimed == null)
                                {
                                        Hud.actionBar(player, Component.translatable("jallarex.msg.mob_action_no_target"));
                                        return true;
                                }
                                // Only the id is sent; the target stays at the eye position.
                                entityId = aimed.getId();
                        }
                        // Other aims send the eye position as the target.
                        default ->
                        {
                        }
                }

                // A refusal returns before the cooldown stamp and the packet, so nothing is sent
                // and the action is not cooled down.
                if (!this.startOwnPart(player, action))
                        return true;

                this.lastUse.put(action, now);
                // The action's ordinal is sent, so the server must list actions in the same order.
                JallaRexNetwork.sendToServer(new MobActionPayload(action.ordinal(), target, entityId));
                return true;
        }

        /** The half of each action only the client can perform on itself; false refuses without cooling down. */
        private boolean startOwnPart(LocalPlayer player, MobAction action)
        {
                // flat is the horizontal part of the look, normalised; looking straight up or down
                // makes it zero, so a dash then goes straight up and a ram holds still.
                Vec3 look = player.getLookAngle();
                Vec3 flat = new Vec3(look.x, 0.0, look.z);
                // The 1.0E-6 guard avoids normalising a near-zero vector.
                flat = flat.lengthSqr() > 1.0E-6 ? flat.normalize() : Vec3.ZERO;

                switch (action)
                {
                        case DASH ->
                        {
                                // Refused in the air without a message.
                                if (!player.onGround())
                                        return false;
                                // Replaces the current velocity instead of adding to it.
                                player.setDeltaMovement(flat.x * MobActionInput.DASH_FORWARD, MobActionInput.DASH_UP, flat.z * MobActionInput.DASH_FORWARD);
                        }
                        case SWIM_DASH ->
                        {
                                if (!player.isInWater())
                                {
                                        Hud.actionBar(player, Component.translatable("jallarex.msg.mob_action_needs_water"));
                                        return false;
                                }
                                // Follows the full look vector, vertical part included.
                                player.setDeltaMovement(look.scale(MobActionInput.SWIM_DASH));
                        }
                        // Ink is always accepted; the push is added to the current velocity, not
                        // set.
                        case INK ->
                        {
                                // The ink push only applies in water.
                                if (player.isInWater())
                                        player.setDeltaMovement(player.getDeltaMovement().add(look.scale(MobActionInput.INK_PUSH)));
                        }
                        case RAM ->
                        {
                                // The direction is fixed when the ram starts, so turning
                                // afterwards does not steer it.
                                this.ramDir = flat;
                                // RAM_TICKS 14 at RAM_SPEED 0.6 cover at most 8.4 blocks.
                                this.ramTicks = MobActions.RAM_TICKS;
                        }
                        // Only flips the local pose; the server learns of it from the payload
                        // tryUse sends next.
                        case ROLL_UP, PUFF_UP -> this.pose = !this.pose;
                        case EXPLODE ->
                        {
                                this.pose = true;
                                // While fuseStart is non-negative, tryUse swallows every action
                                // key.
                                this.fuseStart = player.level().getGameTime();
                        }
                        default ->
                        {
                        }
                }
                return true;
        }

        /** Resets local state when the form changes, and drives the ram, roll-up and wind-up. */
        void tick(Minecraft mc, LocalPlayer player, @Nullable MobForm form)
        {
                // Any serial change, to or from no form included, clears pose, wind-up and ram;
                // lastUse cooldowns survive it.
                int formSerial = form != null ? form.serial() : Integer.MIN_VALUE;

                if (formSerial != this.serial)
                {
                        this.serial = formSerial;
                        this.pose = false;
                        this.fuseStart = -1L;
                        this.ramTicks = 0;
                }

                // Without a form there is no ram, unrolling or wind-up timeout to run.
                if (form == null)
                        return;

                if (this.ramTicks > 0)
                {
                        // The count drops before the wall check; vertical velocity is kept, so
                        // gravity and jumps still act during the ram.
                        this.ramTicks--;
                        // A wall stops a rush.
                        if (player.horizontalCollision)
                                this.ramTicks = 0;
                        else
                                player.setDeltaMovement(this.ramDir.x * RAM_SPEED, player.getDeltaMovement().y, this.ramDir.z * RAM_SPEED);
                }

                // Any movement or jump key unrolls the ball and tells the server.
                if (this.pose && MobActions.allowed(player) == MobAction.ROLL_UP
                        && (mc.options.keyUp.isDown() || mc.options.keyDown.isDown()
                                || mc.options.keyLeft.isDown() || mc.options.keyRight.isDown()
                                || mc.options.keyJump.isDown()))
                {
                        // Only a ROLL_UP form unrolls on input; a puffed-up form stays until
                        // toggled again.
                        this.pose = false;
                        // Unrolling resends ROLL_UP directly, bypassing the cooldown check and
                        // leaving lastUse untouched.
                        JallaRexNetwork.sendToServer(new MobActionPayload(MobAction.ROLL_UP.ordinal(), player.getEyePosition(), -1));
                }

                // Strictly more than FUSE_GIVE_UP ticks: a wind-up begun at tick 1000 is dropped
                // at tick 1081.
                if (this.fuseStart >= 0L && player.level().getGameTime() - this.fuseStart > FUSE_GIVE_UP)
                {
                        this.fuseStart = -1L;
                        this.pose = false;
                }
        }

        /** Ends the wind-up and returns true when an explosion happened within 1.5 blocks of the owner. */
        boolean exploded(LocalPlayer player, Vec3 at)
        {
                // Distance is measured from the player's feet position; a far explosion, or one
                // with no wind-up running, changes nothing.
                if (this.fuseStart < 0L || player.position().distanceTo(at) > 1.5)
                        return false;
                this.fuseStart = -1L;
                this.pose = false;
                return true;
        }

        /**
         * True while thrust ticks remain.
         */
        boolean ramming()
        {
                return this.ramTicks > 0;
        }

        /** The living thing the owner is aiming at, or null. Vanilla's hit result never reports an entity. */
        static @Nullable Entity aimedEntity(LocalPlayer player, double range)
        {
                Vec3 from = player.getEyePosition();
                Vec3 to = from.add(player.getLookAngle().scale(range));
                HitResult block = player.pick(range, 1.0F, false);
                // Reach is capped at the first block hit, so entities behind a wall are not
                // picked.
                double reach = block.getType() == HitResult.Type.MISS ? range : block.getLocation().distanceTo(from);
                Entity best = null;

                // Candidates come from the box spanning the ray, grown by 1 block, keeping living,
                // alive, non-spectator entities other than the player.
                for (Entity entity : player.level().getEntities(player,
                        new AABB(from, to).inflate(1.0), e -> e instanceof LivingEntity && e.isAlive() && !e.isSpectator()))
                {
                        // Boxes are grown by 0.3 so small targets are easier to hit; clip returns
                        // where the ray enters the box.
                        Optional<Vec3> hit = entity.getBoundingBox().inflate(0.3).clip(from, to);

                        if (hit.isEmpty())
                                continue;

                        double distance = hit.get().distanceTo(from);

                        // Each hit lowers reach, so the nearest wins: a wall at 10 and entities
                        // entered at 6 and then 8 give the one at 6; on equal distances the later
                        // entity wins.
                        if (distance <= reach)
                        {
                                reach = distance;
                                best = entity;
                        }
                }
                return best;
        }
}
