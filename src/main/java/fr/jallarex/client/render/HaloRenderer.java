/*
 * Draws, while the stages are active, a tilted ring of 44 cubes above the anchor and up to 90
 * glowing motes around the stage centre. All of it goes through one reused VoxelMesher in
 * camera-relative coordinates. The ring needs halo() above zero and the motes need beam() above
 * 0.01. hash turns each cube or mote index into fixed values in [0, 1), so delays, paths and sizes
 * stay the same from frame to frame. Each ring cube is emitted twice: a solid cube, then a shell
 * 2.1 times larger in the glow type.
 */
package fr.jallarex.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import fr.jallarex.JallaRex;
import fr.jallarex.client.form.AscensionStages;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the halo ring that gathers above an ascending player, and the motes
 * rising in the beam.
 */
public final class HaloRenderer {

    private static final Identifier WHITE = JallaRex.id("textures/misc/white.png");

    private static final float HEAD_TOP = 1.92f;
    /**
     * Ring tilt in radians, about 10 degrees, leaning the ring plane up toward the yaw direction.
     */
    private static final float TILT = 0.18f;
    /** Height of the ring centre above the anchor. */
    public static final float HALO_ABOVE_FEET = 2.2f;

    /**
     * Per-axis cube extents along the ring tangent, the tilted up axis and the radial direction,
     * before scaling by size and grow.
     */
    private static final float HALO_ALONG = 0.034f;
    private static final float HALO_ACROSS = 0.022f;
    private static final float HALO_THROUGH = 0.03f;

    /**
     * A cube starts SPARK_DROP above its ring slot and takes SPARK_TIME, in the units of haloAge,
     * to land once its delay has passed.
     */
    private static final float SPARK_DROP = 9f;
    private static final float SPARK_TIME = 1.1f;

    /**
     * Base mote extent, varied per mote between 0.6 and 1.4 times this.
     */
    private static final float MOTE = 0.02f;

    /**
     * The axes array is overwritten for every cube, so the mesh must lay out the cube before the
     * next one is written.
     */
    private final VoxelMesher mesh = new VoxelMesher();
    private final float[] axes = new float[9];

    /**
     * @param anchorX    anchor of the halo, in world coordinates
     * @param anchorY    anchor of the halo, in world coordinates
     * @param anchorZ    anchor of the halo, in world coordinates
     * @param camera     The scene render origin
     * @param time       Scene time in seconds
     */
    public void draw(final AscensionStages stages, final double anchorX, final double anchorY, final double anchorZ,
                     final float yawDegrees, final Vec3 camera, final float time, final DrawTarget target) {
        if (!stages.active()) return;
        mesh.inWorld();

        final float halo = stages.halo();
        if (halo > 0f) {
            // The ring origin is raised by the stage lift, and the ring centre sits
            // HALO_ABOVE_FEET above that.
            drawHalo(stages, halo, (float) (anchorX - camera.x), (float) (anchorY + stages.lift() - camera.y),
                    (float) (anchorZ - camera.z), yawDegrees * Mth.DEG_TO_RAD, time, target);
        }
        final float beam = stages.beam();
        if (beam > 0.01f) {
            drawMotes(stages, beam, (float) (stages.centerX() - camera.x), (float) (stages.centerY() - camera.y),
                    (float) (stages.centerZ() - camera.z), time, target);
        }
    }

    /** A tilted ring of cubes; each drops in on its own delay, swirling, from above and wider out. */
    private void drawHalo(final AscensionStages stages, final float presence, final float ox, final float oy,
                          final float oz, final float yaw, final float time, final DrawTarget target) {
        final VertexConsumer solid = target.buffer(VoxelTypes.entityCutoutNoCull(WHITE));
        final int n = 44;
        // 0.12 turns per second, so one full turn takes about 8.3 seconds.
        final float spin = time * 0.12f * Mth.TWO_PI;

        // f is the horizontal facing from the yaw and r is horizontal and perpendicular to it. u
        // is the up axis tilted back by TILT, and p is f tilted up by TILT. The ring spans r and
        // p, with u as its axis.
        final float fx = -Mth.sin(yaw);
        final float fz = Mth.cos(yaw);
        final float ux = -fx * Mth.sin(TILT);
        final float uy = Mth.cos(TILT);
        final float uz = -fz * Mth.sin(TILT);
        final float rx = -fz;
        final float rz = fx;
        final float px = fx * Mth.cos(TILT);
        final float py = Mth.sin(TILT);
        final float pz = fz * Mth.cos(TILT);
        final float cy = oy + HALO_ABOVE_FEET;
        final float age = stages.haloAge();

        // Two passes: solid cubes, then larger glowing shells around them.
        for (int pass = 0; pass < 2; pass++) {
            final boolean solidPass = pass == 0;
            final VertexConsumer out = solidPass ? solid : target.buffer(VoxelTypes.glow(WHITE));
            for (int i = 0; i < n; i++) {
                final float angle = i * Mth.TWO_PI / n + spin;
                final float c = Mth.cos(angle);
                final float s = Mth.sin(angle);
                // The resting ring has radius 0.3.
                final float hx = ox + (rx * c + px * s) * 0.3f;
                final float hy = cy + py * s * 0.3f;
                final float hz = oz + (rz * c + pz * s) * 0.3f;
                // Tangent of the ring: the long axis of each cube.
                final float tx = -rx * s + px * c;
                final float ty = py * c;
                final float tz = -rz * s + pz * c;

                // Each cube waits between 0 and 0.8 before it starts arriving.
                final float delay = hash(i * 7 + 3) * 0.8f;
                // Cubes whose delay has not yet passed give t at 0 and are skipped. Example: age
                // 0.5 and delay 0.2 give t of about 0.27.
                final float t = Mth.clamp((age - delay) / SPARK_TIME, 0f, 1f);
                if (t <= 0f) continue;
                final float u = smooth(t);

                final float fall = 1f - u;
                // At the start (u = 0) a cube sits 9 above its slot, its angle is turned by 3.5
                // radians, and its radius is 1.8 (six times 0.3). All three ease to the slot as u
                // reaches 1.
                final float swirl = fall * fall * 3.5f;
                final float sc = Mth.cos(angle + swirl);
                final float ss = Mth.sin(angle + swirl);
                final float band = 1f + fall * 5f;
                final float x = Mth.lerp(u, ox + (rx * sc + px * ss) * 0.3f * band, hx);
                final float y = hy + fall * fall * SPARK_DROP;
                final float z = Mth.lerp(u, oz + (rz * sc + pz * ss) * 0.3f * band, hz);
                // Cubes grow from 0.55 to full size as they land, scaled by the halo presence.
                final float size = Mth.lerp(u, 0.55f, 1f) * presence;
                // Glow of the outer shell, brighter while arriving and flickering over time.
                final float brightness = 0.55f + (1f - u) * 0.6f + 0.2f * Mth.sin(time * 3f + i * 0.7f);

                // Only the glow pass enlarges the cube, giving the shell around the solid one.
                final float grow = solidPass ? 1f : 2.1f;
                axes[0] = tx * HALO_ALONG * size * grow;
                axes[1] = ty * HALO_ALONG * size * grow;
                axes[2] = tz * HALO_ALONG * size * grow;
                axes[3] = ux * HALO_ACROSS * size * grow;
                axes[4] = uy * HALO_ACROSS * size * grow;
                axes[5] = uz * HALO_ACROSS * size * grow;
                // The radial direction from the ring centre, used as the third cube axis.
                final float nx = rx * c + px * s;
                final float ny = py * s;
                final float nz = rz * c + pz * s;
                axes[6] = nx * HALO_THROUGH * size * grow;
                axes[7] = ny * HALO_THROUGH * size * grow;
                axes[8] = nz * HALO_THROUGH * size * grow;
                mesh.layoutFree(x, y, z, axes);
                // Solid cubes shift from pale to gold as they land. Shells are gold, dimmed by
                // brightness (capped at 1), then 0.4, then presence.
                final int color = solidPass
                        ? mix(0xFFF2D6, 0xFFC23C, u)
                        : scaled(0xFFC23C, Math.min(1f, brightness) * 0.4f * presence);
                // Opaque tint, full brightness.
                mesh.emitCube(out, 0.5f, 0.5f, 0xFF000000 | color, OverlayTexture.NO_OVERLAY,
                        SwarmRenderer.FULL_BRIGHT);
            }
        }
    }

    /**
     * Motes rising in a column above the beam centre, shown only above the
     * part the beam has not yet reached.
     */
    private void drawMotes(final AscensionStages stages, final float beam, final float ox, final float oy, final float oz,
                           final float time, final DrawTarget target) {
        final VertexConsumer out = target.buffer(VoxelTypes.glow(WHITE));
        // The mote column is 26 high. Motes below lit are hidden, so with beamReach 0.5 only
        // heights from 13 up are drawn.
        final float top = 26f;
        final float lit = top * (1f - stages.beamReach());
        for (int i = 0; i < 90; i++) {
            final float h0 = hash(i * 13 + 1);
            final float h1 = hash(i * 13 + 2);
            final float h2 = hash(i * 13 + 5);
            final float h3 = hash(i * 13 + 9);
            // Each mote climbs at its own speed from a fixed offset and wraps modulo top, looping
            // from 0 back to 26.
            final float height = (h0 * h0 * top * 0.7f + time * (0.25f + 0.35f * h1)) % top;
            if (height < lit) continue;
            // Spread wider toward the top.
            final float radius = 2.4f
                    * (0.15f + 0.8f * (float) Math.sqrt(h2))
                    * (1f + height / top * 1.2f);
            // h0 picks the direction in which the mote circles.
            final float angle = h3 * Mth.TWO_PI + time * (0.15f + 0.2f * h1) * (h0 < 0.5f ? 1f : -1f);
            // Squared twinkle for a sharp flicker.
            final float twinkle = 0.5f + 0.5f * Mth.sin(time * (2f + 3f * h2) + i);
            // Motes fade out over the top 3 blocks and fade in over the bottom 0.4.
            final float fade = Mth.clamp((top - height) / 3f, 0f, 1f) * Mth.clamp(height / 0.4f, 0f, 1f);
            final float brightness = beam * fade * (0.25f + 0.75f * twinkle * twinkle);
            // Motes too dim to see are not emitted.
            if (brightness < 0.02f) continue;
            final float size = MOTE * (0.6f + 0.8f * h1);
            // Axis-aligned cube.
            axes[0] = size; axes[1] = 0f; axes[2] = 0f;
            axes[3] = 0f; axes[4] = size; axes[5] = 0f;
            axes[6] = 0f; axes[7] = 0f; axes[8] = size;
            mesh.layoutFree(ox + Mth.cos(angle) * radius, oy + height, oz + Mth.sin(angle) * radius, axes);
            mesh.emitCube(out, 0.5f, 0.5f, 0xFF000000 | scaled(0xFFF2D6, brightness),
                    OverlayTexture.NO_OVERLAY, SwarmRenderer.FULL_BRIGHT);
        }
    }

    /**
     * Mixes the integer and divides its low 24 bits by 2^24, so the result lies in [0, 1).
     */
    private static float hash(final int i) {
        int h = i * 0x27D4EB2D;
        h ^= h >>> 15;
        h *= 0x85EBCA6B;
        h ^= h >>> 13;
        return (h & 0xFFFFFF) / (float) 0x1000000;
    }

    /**
     * Smoothstep 3t² - 2t³: 0 at 0, 1 at 1, with zero slope at both ends.
     */
    private static float smooth(final float t) {
        return t * t * (3f - 2f * t);
    }

    /**
     * Blends each RGB channel separately; the result has no alpha, which callers add.
     */
    private static int mix(final int from, final int to, final float t) {
        final int r = Math.round(Mth.lerp(t, (from >> 16) & 0xFF, (to >> 16) & 0xFF));
        final int g = Math.round(Mth.lerp(t, (from >> 8) & 0xFF, (to >> 8) & 0xFF));
        final int b = Math.round(Mth.lerp(t, from & 0xFF, to & 0xFF));
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Scales each channel and caps it at 255, so a brightness above 1 saturates instead of
     * spilling into the next channel.
     */
    private static int scaled(final int rgb, final float brightness) {
        final int r = Math.round(((rgb >> 16) & 0xFF) * brightness);
        final int g = Math.round(((rgb >> 8) & 0xFF) * brightness);
        final int b = Math.round((rgb & 0xFF) * brightness);
        return (Math.min(255, r) << 16) | (Math.min(255, g) << 8) | Math.min(255, b);
    }
}
