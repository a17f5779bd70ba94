package fr.jallarex.client.dev;

import fr.jallarex.client.form.Forms;
import fr.jallarex.client.form.PlayerForm;
import fr.jallarex.client.swarm.Swarm;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Watches from tick to tick whether the swarm's voxels rest on air and when
 * the player lands, so that the checks that follow can read the results.
 */
final class LandingWatch {

    private LandingWatch() {}

    /** True while the per-tick watch of the ground under the voxels is armed. */
    private static boolean watchingGround;

    /** Most voxels found resting on air in one tick, and the lowest voxel seen, during the last watch. */
    private static int floating;
    /**
     * Per-voxel result from the previous tick; a voxel counts as floating only when it is on air
     * two ticks running.
     */
    private static boolean[] wasOnAir = new boolean[0];
    private static float lowest;

    /**
     * Pairs of a tick count after landing and a shot name or an action to
     * run on that tick; null when no landing is watched.
     */
    private static Object[] landingShots;
    private static boolean leftGround;
    private static int ticksOnGround;

    /** Lifts the player by the given height and arms the shots to take after landing. */
    static void watchLanding(Minecraft mc, String height, Object... shots) {
        // Relative teleport: the player rises by the given height from where it stands.
        DevGame.command(mc, "tp @s ~ ~" + height + " ~");
        // The shots stay armed until 30 ticks after landing.
        landingShots = shots;
        leftGround = false;
        ticksOnGround = 0;
    }

    static void watchGround() {
        watchingGround = true;
        floating = 0;
        wasOnAir = new boolean[0];
        lowest = 0.0F;
    }

    /**
     * Reading the count also stops the ground watch.
     */
    static int floatingVoxels() {
        watchingGround = false;
        return floating;
    }

    static float lowestVoxel() {
        return lowest;
    }

    static void trackGround(Minecraft mc) {
        if (!watchingGround) {
            return;
        }
        PlayerForm form = Forms.get(mc.player.getId());
        Swarm swarm = form != null ? form.swarm() : null;
        if (swarm == null) {
            return;
        }
        float now = Forms.clock();
        // A new array, all false, whenever the swarm's size changes.
        if (wasOnAir.length != swarm.size) {
            wasOnAir = new boolean[swarm.size];
        }
        int count = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int k = 0; k < swarm.size; k++) {
            lowest = Math.min(lowest, swarm.py[k]);
            // Voxels no longer held, or still moving up or down, are not
            // resting anywhere.
            if (swarm.holdUntil[k] <= now || swarm.vy[k] != 0.0F) {
                wasOnAir[k] = false;
                continue;
            }
            // Voxel places are relative to the form's anchor.
            double x = form.anchorX() + swarm.px[k];
            double y = form.anchorY() + swarm.py[k];
            double z = form.anchorZ() + swarm.pz[k];
            // The block probed is 0.05 below the voxel.
            pos.set(x, y - 0.05, z);
            BlockState state = mc.level.getBlockState(pos);
            VoxelShape shape = state.getCollisionShape(mc.level, pos);
            // Held when the collision top lies no more than 0.15 below the voxel, or when the
            // block holds any fluid.
            boolean held = !shape.isEmpty()
                    && pos.getY() + shape.max(Direction.Axis.Y) >= y - 0.15
                    || !state.getFluidState().isEmpty();
            boolean onAir = !held;
            if (onAir && wasOnAir[k]) {
                count++;
            }
            wasOnAir[k] = onAir;
        }
        floating = Math.max(floating, count);
    }

    static void trackLanding(Minecraft mc) {
        if (landingShots == null) {
            return;
        }
        // A landing counts only after the player has first been off the ground.
        if (!mc.player.onGround()) {
            leftGround = true;
            return;
        }
        if (!leftGround) {
            return;
        }
        ticksOnGround++;
        // Read as pairs of a tick count and a Runnable or shot name; an odd last item is ignored.
        for (int i = 0; i + 1 < landingShots.length; i += 2) {
            if ((int) landingShots[i] == ticksOnGround) {
                if (landingShots[i + 1] instanceof Runnable action) {
                    action.run();
                } else {
                    DevAutoTest.shot(mc, (String) landingShots[i + 1]);
                }
            }
        }
        if (ticksOnGround > 30) {
            landingShots = null;
        }
    }

}
