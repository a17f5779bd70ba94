package fr.jallarex.client.power;

import fr.jallarex.client.disguise.SeeThrough;
import fr.jallarex.power.SwarmSqueeze;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Decides, from the owner's input, that they have been walking into the same block for a few
 * ticks. Only the direction is predicted here; {@link SwarmSqueeze#find} decides what is actually
 * ahead.
 */
final class SqueezeTrigger
{
        private int pushTicks;
        /**
         * The direction being counted. pushTicks only grows while each tick sees this same
         * direction.
         */
        private @Nullable Direction pushing;

        /** Ticks pushing the same way after which a wall counts as intended. */
        private static final int PUSH_TICKS = 6;

        /**
         * Advances the push counter, and at the end of it asks whether there is a way through that
         * way. Run every client tick.
         */
        @Nullable SwarmSqueeze.Squeeze tick(Minecraft mc, LocalPlayer player, boolean ready)
        {
                // Off the ground or not ready counts as not blocked, which resets the count.
                Direction blocked = ready && player.onGround() ? blockedDirection(mc, player) : null;

                // A new direction restarts the count from zero on this tick.
                if (blocked == null || blocked != this.pushing)
                {
                        this.pushing = blocked;
                        this.pushTicks = 0;
                        return null;
                }

                // Warm the see-through cover up while pushing at the wall.
                SeeThrough.warmUp();

                // With != rather than >=, find runs once per uninterrupted push: on the seventh
                // consecutive blocked tick, counting the tick that set the direction.
                if (++this.pushTicks != PUSH_TICKS)
                        return null;

                return SwarmSqueeze.find(player, blocked);
        }

        /**
         * The horizontal direction the owner is pushing in, when something stops them. Squeezing
         * sideways is noted too: it is how you slide into a seam at an angle.
         */
        private static @Nullable Direction blockedDirection(Minecraft mc, LocalPlayer player)
        {
                float forward = (mc.options.keyUp.isDown() ? 1.0F : 0.0F) - (mc.options.keyDown.isDown() ? 1.0F : 0.0F);
                float strafe = (mc.options.keyLeft.isDown() ? 1.0F : 0.0F) - (mc.options.keyRight.isDown() ? 1.0F : 0.0F);

                if (forward == 0.0F && strafe == 0.0F)
                        return null;

                // The held keys, turned into the way the player is steered — the axes swap under yaw.
                float yaw = player.getYRot() * Mth.DEG_TO_RAD;
                float sin = Mth.sin(yaw);
                float cos = Mth.cos(yaw);
                // At yaw 0 with only forward held, mx = 0 and mz = 1, giving SOUTH. Holding only
                // left gives mx = 1, giving EAST.
                float mx = strafe * cos - forward * sin;
                float mz = forward * cos + strafe * sin;

                // A zero component picks WEST or NORTH. That only happens for the minor axis,
                // which then fails the share test.
                Direction alongX = mx > 0.0F ? Direction.EAST : Direction.WEST;
                Direction alongZ = mz > 0.0F ? Direction.SOUTH : Direction.NORTH;

                // Holding a diagonal is holding both; the minor one counts too if it is large enough.
                boolean xFirst = Math.abs(mx) >= Math.abs(mz);
                Direction first = xFirst ? alongX : alongZ;
                Direction second = xFirst ? alongZ : alongX;
                float firstShare = Math.max(Math.abs(mx), Math.abs(mz));
                float secondShare = Math.min(Math.abs(mx), Math.abs(mz));

                if (stopped(player, first))
                        return first;
                // The minor axis counts above 0.3 of the major. Holding forward at yaw 20° gives
                // 0.342 against 0.940 (ratio 0.36), so it qualifies; at 15° the ratio is 0.27, so
                // it does not.
                return secondShare > 0.3F * firstShare && stopped(player, second) ? second : null;
        }

        /** True when moving 0.06 blocks that way would collide. */
        private static boolean stopped(LocalPlayer player, Direction dir)
        {
                double step = 0.06;
                AABB ahead = player.getBoundingBox().move(dir.getStepX() * step, 0.0, dir.getStepZ() * step);

                // Any collision in the probe box, block or entity, counts as stopped.
                return !player.level().noCollision(player, ahead);
        }
}
