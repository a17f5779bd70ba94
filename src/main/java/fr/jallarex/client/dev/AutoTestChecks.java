package fr.jallarex.client.dev;

import fr.jallarex.client.form.Forms;
import fr.jallarex.client.form.PlayerForm;
import fr.jallarex.client.swarm.Swarm;
import fr.jallarex.power.PowerHitbox;
import fr.jallarex.power.SwarmBoat;
import fr.jallarex.power.WaterWalk;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.vehicle.boat.Boat;

import org.jetbrains.annotations.Nullable;

/** The checks shared between the dev-only test steps. Dev-only, like {@link DevAutoTest}. */
final class AutoTestChecks {

    private AutoTestChecks() {
    }

    /** The local player as seen on the integrated server, null without one. */
    static @Nullable ServerPlayer serverPlayer(Minecraft mc) {
        // Null on a remote server, where there is no integrated server to ask.
        return mc.getSingleplayerServer() != null
                ? mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID()) : null;
    }

    /** Fails unless the last impact of the local player's form lies between {@code min} and {@code max}. */
    static void checkImpact(Minecraft mc, float min, float max, String when) {
        PlayerForm form = Forms.get(mc.player.getId());
        // -1 without a form, which fails any range whose min is 0 or more.
        float impact = form != null ? form.lastImpact() : -1f;
        DevAutoTest.log(String.format("%s: impact strength %.2f", when, impact));
        // A 0.001 margin on both ends for float rounding: with min 0.5, 0.4995 still passes.
        if (impact < min - 0.001f || impact > max + 0.001f) {
            DevAutoTest.fail(when + String.format(": expected an impact strength between %.2f and %.2f", min, max));
        }
    }

    /** The player's current health on the integrated server, -1 without one. */
    static float serverHealth(Minecraft mc) {
        ServerPlayer server = serverPlayer(mc);
        return server != null ? server.getHealth() : -1f;
    }

    /**
     * Fails unless the player is on the water with the boat formed, eyes at a boat passenger's
     * height above the surface; when not riding, the player must also sit on the surface, out of
     * the water, with the boat's hitbox.
     */
    static void checkOnWater(Minecraft mc, String when) {
        LocalPlayer player = mc.player;
        double surface = WaterWalk.surfaceNear(player.level(),
                player.getX(), player.getY(), player.getZ(), 0.5);
        PlayerForm form = Forms.get(player.getId());
        float boat = form != null ? form.waterBlend() : -1f;
        boolean riding = SwarmBoat.rides(player);
        double eyes = player.getEyeY() - surface;
        DevAutoTest.log(String.format("%s: y %.3f, surface %.3f, eyes %.3f above it, in water %b, on ground %b, riding %b, boat %.2f",
                when, player.getY(), surface, eyes, player.isInWater(), player.onGround(), riding, boat));
        // The eye height of a boat passenger above the water.
        if (Double.isNaN(surface) || Math.abs(eyes - WaterWalk.SEATED_EYE_HEIGHT) > 0.03 || boat < 0.99f) {
            DevAutoTest.fail(when + ": the player should be on the water, eyes at a boat passenger's height, with the boat formed");
        }
        if (!riding) {
            // Seated means feet within 0.02 of the surface and not in the water.
            if (player.isInWater() || Math.abs(player.getY() - surface) > 0.02) {
                DevAutoTest.fail(when + ": the player should sit on the water");
            }
            checkHeight(mc, WaterWalk.BOAT_HITBOX.height(), when + " (seated)");
        }
    }

    /** Fails unless the player rides the swarm's boat, on the client and on the server. */
    static void checkRiding(Minecraft mc, String when) {
        ServerPlayer server = serverPlayer(mc);
        boolean client = SwarmBoat.rides(mc.player);
        // Without an integrated server this reads false, so the check fails there.
        boolean serverRides = server != null && SwarmBoat.rides(server);
        DevAutoTest.log(String.format("%s: riding the swarm's boat: client %b, server %b", when, client, serverRides));
        if (!client || !serverRides) DevAutoTest.fail(when + ": the player should ride their swarm's boat");
    }

    /** Fails if any boat entity is left within 32 blocks of the player on the server. */
    static void checkNoSwarmBoat(Minecraft mc, String when) {
        ServerPlayer server = serverPlayer(mc);
        // Without an integrated server the check passes without looking.
        if (server == null) return;
        // Counts any boat, not only the swarm's, in a box grown by 32 blocks on each side.
        List<Boat> boats = server.level()
                .getEntitiesOfClass(Boat.class,
                        server.getBoundingBox().inflate(32.0));
        DevAutoTest.log(when + ": boats left nearby: " + boats.size());
        if (!boats.isEmpty()) DevAutoTest.fail(when + ": a boat was left behind");
    }

    /**
     * Fails when two hull voxels of the swarm's boat overlap: voxels fully in the water and not on a
     * paddle, closer than 98% of a cell on every axis of the boat's own frame.
     */
    static void checkBoatOverlap(Minecraft mc) {
        PlayerForm form = Forms.get(mc.player.getId());
        Swarm swarm = form != null ? form.swarm() : null;
        if (swarm == null) return; // no swarm, no boat, no overlap
        // A cell shrunk by 0.92, then 98% of that: with a spacing of 1.0, 0.9016.
        float edge = swarm.boatSpacing() * 0.92f * 0.98f;
        float sin = Mth.sin(swarm.boatYaw());
        float cos = Mth.cos(swarm.boatYaw());
        int n = swarm.size;
        int overlaps = 0, hull = 0;
        // Rotated into the boat's own frame once, not once per pair.
        float[] f = new float[n];
        float[] s = new float[n];
        for (int k = 0; k < n; k++) {
            // f runs along the boat and s across it. At yaw 0, f is z and s is x.
            f[k] = -swarm.tx[k] * sin + swarm.tz[k] * cos;
            s[k] = swarm.tx[k] * cos + swarm.tz[k] * sin;
        }
        for (int a = 0; a < n; a++) {
            // Only hull voxels count: fully in the water (share at least 0.99) and not on a
            // paddle.
            if (swarm.waterShare[a] < 0.99f || swarm.onPaddle(a)) continue;
            hull++;
            // Each pair once, b after a, so the cost grows with the square of the swarm size.
            for (int b = a + 1; b < n; b++) {
                if (swarm.waterShare[b] < 0.99f || swarm.onPaddle(b)) continue;
                if (Math.abs(f[a] - f[b]) < edge && Math.abs(s[a] - s[b]) < edge
                        && Math.abs(swarm.ty[a] - swarm.ty[b]) < edge) overlaps++;
            }
        }
        DevAutoTest.log(String.format("boat hull: %d voxels, %d overlapping pairs", hull, overlaps));
        if (overlaps > 0) DevAutoTest.fail("voxels of the boat overlap");
    }

    /** The number of voxels in the local player's form body, 0 without a form. */
    static int bodyCount(Minecraft mc) {
        PlayerForm form = Forms.get(mc.player.getId());
        return form != null ? form.body().count : 0;
    }

    /** Fails unless the hitbox height reads {@code expected} on both the client and the server. The eye height is only logged. */
    static void checkHeight(Minecraft mc, float expected, String when) {
        float client = mc.player.getBbHeight();
        ServerPlayer server = serverPlayer(mc);
        // -1 without a server, which fails against any expected height.
        float serverHeight = server != null ? server.getBbHeight() : -1f;
        DevAutoTest.log(String.format("%s: client hitbox %.2f (eyes %.2f), server %.2f",
                when, client, mc.player.getEyeHeight(), serverHeight));
        if (Math.abs(client - expected) > 0.001f || Math.abs(serverHeight - expected) > 0.001f) {
            DevAutoTest.fail(when + String.format(": expected hitbox of %.2f", expected));
        }
    }

    /** Fails unless the hitbox is the cube's {@code true}, or normal's {@code false}, on both sides. */
    static void checkCube(Minecraft mc, boolean expected, String when) {
        float client = mc.player.getBbHeight();
        ServerPlayer server = serverPlayer(mc);
        float serverHeight = server != null ? server.getBbHeight() : -1f;
        DevAutoTest.log(String.format("%s: client hitbox %.2f (eyes %.2f), server %.2f",
                when, client, mc.player.getEyeHeight(), serverHeight));
        // Only the height is compared, not the width.
        boolean clientCube = Math.abs(client - PowerHitbox.CUBE_SIZE) < 0.001f;
        boolean serverCube = Math.abs(serverHeight - PowerHitbox.CUBE_SIZE) < 0.001f;
        if (clientCube != expected || serverCube != expected) {
            DevAutoTest.fail(when + ": expected " + (expected ? "cube" : "normal") + " hitbox");
        }
    }
}
