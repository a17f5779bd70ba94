package fr.jallarex.client.form;

import com.mojang.blaze3d.platform.Window;

import fr.jallarex.client.disguise.BlockSkin;
import fr.jallarex.client.disguise.DisguiseShape;
import fr.jallarex.client.swarm.BodyCapture;
import fr.jallarex.client.swarm.BodyFrame;
import fr.jallarex.client.swarm.MorphPhase;
import fr.jallarex.client.swarm.RawQuads;
import fr.jallarex.client.swarm.Swarm;
import fr.jallarex.network.Disguise;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.entity.HumanoidArm;

import org.jetbrains.annotations.Nullable;

/**
 * First-person cube mode: instead of the hands, a swarm sampled from the
 * player's arm is laid out as a screen-facing rectangle in front of the
 * camera. Leaving the mode gathers it back towards the hand while it fades.
 */
public final class FirstPersonCube {

    /** Everything the submit needs, in one read. */
    public record View(Swarm swarm, BodyFrame frame, Identifier skin, @Nullable DisguiseShape disguise) {
        @Nullable
        public DisguiseShape disguise() {
            return disguise;
        }
    }

    /** Field of view the rectangle layout is computed for. */
    private static final float HAND_PASS_FOV = 70f;

    /** Eye-relative distance of the nearest layer. */
    private static final float DEPTH = 0.3f;
    /** Depth layers the packing spreads over. */
    private static final int BANDS = 3;

    /** A gap longer than this between updates is treated as a restart. */
    private static final long STALE_NANOS = 250_000_000L;

    private static final float MAX_FRAME_DT = 0.05f;

    private static final BodyCapture CAPTURE = new BodyCapture();
    private static final RawQuads QUADS = new RawQuads();
    /** The captured arm, as the capture wrote it. */
    private static final BodyFrame ARM = new BodyFrame();
    /** The frame the swarm follows: {@link #ARM}'s texture coordinates with
     *  the cube's own layout. */
    private static final BodyFrame FRAME = new BodyFrame();
    private static final Swarm.Motion MOTION = new Swarm.Motion();

    private static @Nullable Swarm swarm;
    /** The disguise cloud for the panel; rebuilt when the swarm, the
     *  disguise or a fluid's skin changes. */
    private static @Nullable DisguiseShape disguiseShape;
    /** The disguise {@link #disguiseShape} was built for. */
    private static @Nullable Disguise shapeDisguise;
    /** 1 while in cube mode, fading to 0 after leaving it; drives the swarm scale. */
    private static float presence;
    private static long lastNanos;

    private FirstPersonCube() {
    }

    /** Whether the cube replaces the hands for {@code form}. */
    public static boolean hidesHands(@Nullable PlayerForm form) {
        return form != null && form.hidesModel() && form.wanted().cube();
    }

    /** Step the swarm for {@code form}, or null when there is nothing to draw. */
    public static @Nullable View update(AbstractClientPlayer player, @Nullable PlayerForm form) {
        long now = Util.getNanos();
        // The first update, or a gap over 0.25 s, counts as stale and gets dt 0.
        boolean stale = lastNanos == 0L || now - lastNanos > STALE_NANOS;
        float dt = stale ? 0f : Math.min(MAX_FRAME_DT, (now - lastNanos) / 1_000_000_000f);
        lastNanos = now;
        if (Minecraft.getInstance().isPaused()) dt = 0f;

        boolean inCube = hidesHands(form);
        HumanoidArm side = player.getMainArm();
        // A swarm is only built on entering. If the capture fails, nothing is drawn and entry is
        // retried next frame.
        if (inCube && swarm == null && !enter(player, side)) return null;
        if (swarm == null) return null;
        if (inCube) {
            // presence snaps back to 1 whenever cube mode holds, even midway through a fade.
            presence = 1f;
            layoutFrame();
        } else {
            // After a long gap there is nothing left to fade out.
            if (stale) {
                swarm = null;
                return null;
            }
            // Fades over 0.3 s. With dt capped at 0.05 that takes at least six frames.
            presence -= dt / 0.3f;
            if (presence <= 0f) {
                swarm = null;
                return null;
            }
            gatherTowardHand(side);
        }
        DisguiseShape shape = frameDisguise(player, form);
        Swarm.Motion m = motion(dt);
        m.disguise = shape;
        m.disguiseMovesVoxels = false;
        // Without a form the disguise reads as forming, at time 0.
        m.disguiseForming = form == null || form.disguiseForming();
        m.disguiseTime = form != null ? form.disguiseTime() : 0f;
        swarm.step(m, FRAME);
        return new View(swarm, FRAME, CAPTURE.skin(), shape);
    }

    /** The panel's disguise cloud, or null without a disguise and body shape. */
    private static @Nullable DisguiseShape frameDisguise(AbstractClientPlayer player,
                                                         @Nullable PlayerForm form) {
        Disguise disguise = form != null ? form.disguise() : null;
        DisguiseShape body = form != null ? form.disguiseShape() : null;
        if (disguise == null || body == null) return null;
        // Rebuilt when the swarm differs by identity or the disguise differs by equals(). For a
        // fluid it is also rebuilt when the body's skin object changes.
        if (disguiseShape == null || disguiseShape.owner != swarm || !disguise.equals(shapeDisguise)
            || disguise.isFluid() && disguiseShape.skin != body.skin) {
            // A fluid reuses the body's skin; a block is sampled from its state and position.
            BlockSkin skin = disguise.isFluid() ? body.skin : BlockSkin.of(disguise.state(), disguise.pos(), (ClientLevel) player.level());
            disguiseShape = DisguiseShape.forFrame(swarm, skin, body);
            shapeDisguise = disguise;
        }
        return disguiseShape;
    }

    public static void clear() {
        swarm = null;
        disguiseShape = null;
        shapeDisguise = null;
        lastNanos = 0L;
    }

    /**
     * Start a fresh swarm from {@code player}'s arm on {@code side}, gathered
     * near the hand. Returns false when no arm could be captured.
     */
    private static boolean enter(AbstractClientPlayer player, HumanoidArm side) {
        if (!CAPTURE.captureArm(player, side, QUADS)) return false;
        ARM.update(QUADS);
        if (ARM.count == 0) return false;

        // FRAME takes ARM's texture coordinates only; its positions and axes come from
        // layoutFrame().
        FRAME.resize(ARM.count);
        System.arraycopy(ARM.texU, 0, FRAME.texU, 0, ARM.count);
        System.arraycopy(ARM.texV, 0, FRAME.texV, 0, ARM.count);
        layoutFrame();
        swarm = new Swarm(FRAME);
        float sideSign = side == HumanoidArm.RIGHT ? 1f : -1f;
        // The same point gatherTowardHand() collapses onto, so entry and exit meet at the hand.
        swarm.gatherAt(0.45f * sideSign, -0.45f, -0.6f, 0.15f, Forms.clock());
        // The per-side arm swarms are dropped when the panel starts.
        FirstPersonArms.clear();
        presence = 1f;
        return true;
    }

    /**
     * Lay the slots out along the edges of a rectangle filling the view at
     * {@link #DEPTH}, spread over {@link #BANDS} inset layers, each deeper
     * layer scaled so it projects onto the same rectangle.
     */
    private static void layoutFrame() {
        int count = FRAME.count;
        Window window = Minecraft.getInstance().getWindow();
        // The max guards a zero-height window.
        float aspect = (float) window.getWidth() / Math.max(1, window.getHeight());
        // Example: at 70° FOV, tan 35° is about 0.700, so halfV is about 0.21. With a 16:9 window
        // halfH is about 0.373.
        float halfV = DEPTH * (float) Math.tan(Math.toRadians(HAND_PASS_FOV) * 0.5);
        float halfH = halfV * aspect;
        // Atom edge length: 12 atoms across the half-extents, shared by all slots.
        float edge = 12f * (halfH + halfV) / Math.max(1, count);
        for (int k = 0; k < count; k++) {
            // Slot k goes to layer k % 3 at position k / 3 within that layer.
            int band = k % BANDS;
            // Golden-ratio spacing along the perimeter, offset per layer.
            float t = Mth.frac((k / BANDS) * 0.618034f + band * 0.31f);
            // Each layer sits further inside the rectangle.
            float inset = (band + 0.35f) * edge;
            float rh = halfH - inset;
            float rv = halfV - inset;
            // Walk the inset rectangle's perimeter by fraction t.
            float d = t * 4f * (rh + rv);
            float cx, cy;
            if (d < 2f * rh) { cx = -rh + d; cy = rv; }
            else if ((d -= 2f * rh) < 2f * rv) { cx = rh; cy = rv - d; }
            else if ((d -= 2f * rv) < 2f * rh) { cx = rh - d; cy = -rv; }
            else { d -= 2f * rh; cx = -rh; cy = -rv + d; }
            float depth = DEPTH + band * edge * 0.6f;
            // Scaling x and y by depth / DEPTH keeps x / depth fixed, so each deeper layer
            // projects onto the same rectangle.
            float f = depth / DEPTH;
            FRAME.cx[k] = cx * f;
            FRAME.cy[k] = cy * f;
            FRAME.cz[k] = -depth;
            setAxes(k, edge);
        }
    }

    /**
     * Pull every slot into a small cube near the hand, each at its own random
     * offset, so the fade-out collapses into the hand.
     */
    private static void gatherTowardHand(HumanoidArm side) {
        float sideSign = side == HumanoidArm.RIGHT ? 1f : -1f;
        for (int k = 0; k < FRAME.count; k++) {
            // Each slot gets a random offset of up to ±0.075 per axis around the hand point.
            FRAME.cx[k] = 0.45f * sideSign + (swarm.r0[k] - 0.5f) * 0.15f;
            FRAME.cy[k] = -0.45f + (swarm.r1[k] - 0.5f) * 0.15f;
            FRAME.cz[k] = -0.6f + (swarm.r2[k] - 0.5f) * 0.15f;
        }
    }

    private static void setAxes(int k, float edge) {
        FRAME.ux[k] = edge;
        FRAME.uy[k] = 0f;
        FRAME.uz[k] = 0f;
        FRAME.vx[k] = 0f;
        FRAME.vy[k] = edge;
        FRAME.vz[k] = 0f;
        FRAME.nx[k] = 0f;
        FRAME.ny[k] = 0f;
        // All three axes have length edge, so each atom is a cube of that size.
        FRAME.nz[k] = edge;
    }

    private static Swarm.Motion motion(float dt) {
        Swarm.Motion m = MOTION;
        m.dt = dt;
        m.time = Forms.clock();
        // The panel is always a settled swarm that does not move with the player.
        m.phase = MorphPhase.SWARM;
        m.phaseTime = 0f;
        m.moveZ = 0f;
        m.moveY = 0f;
        m.moveX = 0f;
        m.velZ = 0f;
        m.velY = 0f;
        m.velX = 0f;
        // Every frame is treated as teleported with zero movement, so the panel never trails the
        // player.
        m.teleported = true;
        m.looseness = 0.15f;
        // Smoothstep of presence: the swarm shrinks slowly at both ends of the fade.
        m.scale = presence * presence * (3f - 2f * presence);
        return m;
    }
}
