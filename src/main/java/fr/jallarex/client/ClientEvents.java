package fr.jallarex.client;

import com.mojang.blaze3d.vertex.PoseStack;

import fr.jallarex.client.ability.ClientAbilities;
import fr.jallarex.client.dev.DevAutoTest;
import fr.jallarex.client.dev.FramePerf;
import fr.jallarex.client.form.AscensionStages;
import fr.jallarex.client.form.CameraGlide;
import fr.jallarex.client.form.CarriedBlocks;
import fr.jallarex.client.form.FirstPersonArms;
import fr.jallarex.client.form.FirstPersonCube;
import fr.jallarex.client.form.Forms;
import fr.jallarex.client.form.PlayerForm;
import fr.jallarex.client.power.BlockCarrier;
import fr.jallarex.client.power.BoatRide;
import fr.jallarex.client.power.LocalPower;
import fr.jallarex.client.render.DisguiseBlockRenderer;
import fr.jallarex.client.render.DrawTarget;
import fr.jallarex.client.render.HaloRenderer;
import fr.jallarex.client.render.HeavenScene;
import fr.jallarex.client.render.ShadowPass;
import fr.jallarex.client.render.SwarmRenderer;
import fr.jallarex.client.render.TerrainOverlay;
import fr.jallarex.client.render.WorldView;
import fr.jallarex.client.render.mc26.HeavenSky;
import fr.jallarex.client.render.mc26.SubmittedTarget;
import fr.jallarex.client.render.mc26.TargetPool;
import fr.jallarex.client.swarm.BodyCapture;
import fr.jallarex.client.swarm.SkinPixels;
import fr.jallarex.client.swarm.mc26.ModelDraw;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Client-side hook handlers, one static method per event.
 */
public final class ClientEvents {
    private static final SwarmRenderer RENDERER = new SwarmRenderer();
    private static final DisguiseBlockRenderer BLOCK_RENDERER = new DisguiseBlockRenderer();
    private static final HaloRenderer HALO = new HaloRenderer();
    private static final HeavenScene HEAVEN = new HeavenScene();
    /** Reused head-lag offset out-param. */
    private static final float[] HEAD_LAG = new float[3];

    /** Camera clearance distance (currently unused). */
    private static final double CAMERA_CLEARANCE = 0.9;
    /** Camera clearance distance while climbing (currently unused). */
    private static final double CLIMB_CAMERA_CLEARANCE = 1.2;
    /** True while the world-entity submit pass (player bodies) is running, so swarm replacement gates on it. */
    private static boolean inWorldEntityPass;
    /** Draw targets for the world pass and the first-person hands. */
    private static final SubmittedTarget WORLD = new SubmittedTarget();
    private static final TargetPool HANDS = new TargetPool();
    /** Swarm re-draws fired inside the shadow pass, kept apart from the world pass targets. */
    private static final TargetPool SHADOWS = new TargetPool();
    /** Set by {@link #heldItemsOnly(PlayerForm)}, read by {@link #drawsHeldItemsOnly}, cleared by {@link #onPlayerDrawn}. */
    private static boolean heldItemsOnly;

    private ClientEvents() {
    }

    /** Client tick start: step the local power before ticking the world. */
    public static void onClientTickStart() {
        LocalPower.tick(Minecraft.getInstance());
    }

    /** Client tick end: advance the boat ride, forms and the dev autotest. */
    public static void onClientTickEnd() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Exit the boat here, after it has moved from this tick's input.
        BoatRide.afterTick(mc);
        if (level != null)
            Forms.tick(level);
        DevAutoTest.tick();
    }

    /**
     * Start of the per-frame world render: mark the entity pass as running and reset the shadow
     * draw targets.
     */
    public static void onWorldRenderStart() {
        // While this is true, replacingForm lets forms withhold vanilla player models; outside
        // this pass and the shadow pass, players keep their vanilla models.
        inWorldEntityPass = true;
        // The shadow pool starts over each frame so SHADOWS.next() hands out sections from the
        // start again.
        SHADOWS.begin();
    }

    /**
     * Entities have been submitted: end the entity pass, reset the world and hand targets, draw this
     * frame's swarms into the world target and submit it.
     */
    public static void onWorldEntitiesSubmitted(SubmitNodeCollector collector, PoseStack poseStack) {
        // Cleared before the swarms draw, so any player submitted from here on keeps the vanilla
        // model unless the shadow pass is active.
        inWorldEntityPass = false;
        Minecraft mc = Minecraft.getInstance();
        WorldView.begin(null);
        WORLD.begin();
        HANDS.begin();
        drawWorld(mc.gameRenderer.mainCamera(), mc.getDeltaTracker().getGameTimeDeltaPartialTick(false), WORLD);
        WORLD.submit(collector, poseStack);
    }

    /**
     * The per-frame swarm draws: every player form, carried blocks, the carry preview and the
     * transfer ghost.
     */
    private static void drawWorld(Camera camera, float partialTick, DrawTarget target) {
        Minecraft mc = Minecraft.getInstance();
        // Runs before the null-level return so the heaven scene is always cleared and
        // HEAVEN.present() stays false on frames without a level.
        TerrainOverlay.frame(mc.level);
        HEAVEN.clear();
        if (mc.level == null) {
            return;
        }

        // Every player form is drawn through one pass.
        long formT = System.nanoTime();
        Forms.frame(mc.level, partialTick, (player, form) -> {
            // Ascension draws beside the form, whatever body it wears.
            AscensionStages ascension = form.ascension();
            if (ascension.active()) {
                float bodyYaw = Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot);
                form.headLag(HEAD_LAG);
                double hx = form.anchorX() + HEAD_LAG[0];
                double hy = form.anchorY() + HEAD_LAG[1];
                double hz = form.anchorZ() + HEAD_LAG[2];
                HALO.draw(ascension, hx, hy, hz, bodyYaw, camera.position(), Forms.clock(), target);
                // The halo's centre, raised by the ascension lift.
                HEAVEN.offer(ascension, hx, hy + ascension.lift() + HaloRenderer.HALO_ABOVE_FEET, hz, camera.position(), Forms.clock());
            }
            if (form.isSolidBlock() && form.fluidSurface() != null) {
                // A block disguise in a fluid draws the fluid surface instead.
                BLOCK_RENDERER.drawFluid(form.fluidSurface(), player.getId(), form.disguise().pos(), camera.position(), target);
            } else {
                boolean climbing = form.climbBlend() > 0.5f;
                // If the camera is detached and inside the cube but the form is not climbing, the
                // own form draws nothing at all: neither splash nor swarm.
                if (player == camera.entity() && (!camera.isDetached()
                        || cameraInsideCube(camera, form) || cameraOnClimber(camera, player, form))) {
                    // Own player seen from its own head: draw the first-person splash around the camera.
                    if (!camera.isDetached() || climbing) {
                        RENDERER.drawFirstPersonSplash(player, form, camera.position(), partialTick, target);
                    }
                } else if (form.isSolidBlock()) {
                    // A solid disguise draws as its block, not as a swarm.
                    BLOCK_RENDERER.draw(form.disguise(), camera.position(), target);
                } else {
                    // Third-person swarm draw, repeated for frame profiling.
                    FramePerf.beginDraw();
                    // The same swarm draws drawRepeat times into one target; a repeat of 0 draws
                    // nothing, and endDraw is told repeat × point count.
                    for (int i = 0; i < FramePerf.drawRepeat; i++) {
                        RENDERER.draw(player, form, camera.position(), partialTick, target);
                    }
                    FramePerf.endDraw(FramePerf.drawRepeat * form.drawFrame().count);
                }
            }
        });
        FramePerf.onFrame(System.nanoTime() - formT);

        // Carried blocks are not player forms, so they draw from their own state.
        CarriedBlocks.frame(mc.level, partialTick, Forms.clock(), carry -> {
            // Carries that have no swarm are skipped.
            if (carry.swarm() != null) RENDERER.drawCarried(carry.swarm(), carry.light(), camera.position(), target, false);
        });

        // Preview of the block you'd pick up.
        BlockCarrier.Preview aimed = LocalPower.carryPreview(mc);
        if (aimed != null) {
            RENDERER.drawBlockPreview(aimed.skin(), aimed.allowed(),
                    Vec3.atCenterOf(aimed.pos()).subtract(camera.position()), target);
        }

        // Transfer pointer: ghost of your own form at the point you're aiming at.
        Vec3 ghost = LocalPower.transferPreview(mc, partialTick);
        PlayerForm own = mc.player != null ? Forms.get(mc.player.getId()) : null;
        // The ghost needs both an aim point and the local player's own form; with either missing
        // it is not drawn.
        if (ghost != null && own != null) {
            RENDERER.drawGhost(own.body(), own.skin(), ghost.subtract(camera.position()), target);
        }
    }

    public static void onLevelRendered(Vec3 eye, Matrix4f modelView, Matrix4f projection) {
        // Draws the heaven sky only on frames that have one.
        if (HEAVEN.present()) {
            HeavenSky.draw(HEAVEN, eye.x, eye.y, eye.z, modelView, projection);
        }
    }

    /**
     * True when the camera is right up on a climbing player's eye, so their swarm is drawn as from
     * their own head.
     */
    private static boolean cameraOnClimber(Camera camera, AbstractClientPlayer player, PlayerForm form) {
        // Judged by the form's climb blend, not by the detached flag.
        if (form.climbBlend() <= 0.5f) return false;
        Vec3 eye = camera.position();
        double dx = eye.x - form.anchorX();
        double dy = eye.y - (form.anchorY() + player.getEyeHeight());
        double dz = eye.z - form.anchorZ();
        // Squared distance avoids a square root: 1.44 means within 1.2 blocks of the eye.
        return dx * dx + dy * dy + dz * dz < 1.44;
    }

    /**
     * True when the camera sits inside the player's cube while the form is mostly a cube. Like
     * {@link #cameraOnClimber} this judges by the blend, not the detached flag.
     */
    private static boolean cameraInsideCube(Camera camera, PlayerForm form) {
        if (form.cubeBlend() < 0.5f) return false;
        Vec3 eye = camera.position();
        double dx = eye.x - form.anchorX();
        double dy = eye.y - (form.anchorY() + 0.45f);
        double dz = eye.z - form.anchorZ();
        // 0.81 means within 0.9 blocks of a point 0.45 above the anchor.
        return dx * dx + dy * dy + dz * dz < 0.81;
    }

    /** True when the entity is invisible to the local player. */
    private static boolean hiddenFromViewer(@Nullable Entity player) {
        Minecraft mc = Minecraft.getInstance();
        // A null entity or no local player counts as not hidden.
        return player != null && mc.player != null && player.isInvisibleTo(mc.player);
    }

    /**
     * The client form that replaces {@code playerId}'s vanilla model, or {@code null} when the
     * vanilla model keeps drawing. Only applies during the world entity pass or the shadow pass.
     */
    @Nullable
    private static PlayerForm replacingForm(int playerId) {
        // A body capture needs the full vanilla player submission.
        if (BodyCapture.isCapturing()) return null;
        // Outside the world entity pass and the shadow pass, vanilla always draws the player.
        if (!inWorldEntityPass && !ShadowPass.active()) return null;
        PlayerForm form = Forms.get(playerId);
        return form != null && form.hidesModel() ? form : null;
    }

    /**
     * Player submission hook: draws a mob disguise's model and, in the shadow pass, the form's
     * shadow stand-in. Returns whether the vanilla player draw should be withheld.
     */
    public static boolean onSubmitPlayer(int playerId, PoseStack poseStack, SubmitNodeCollector collector, int light) {
        PlayerForm form = replacingForm(playerId);
        if (form == null) return false;
        float partial = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        if (form.isMobSolid()
                && !hiddenFromViewer(Minecraft.getInstance().level != null ? Minecraft.getInstance().level.getEntity(playerId) : null)) {
            ModelDraw.inWorld(form.mobLook().mimic(), partial, poseStack, collector, light);
        }
        // In the shadow pass, draw the form's stand-in into its own target so it casts a shadow.
        if (ShadowPass.active() && Minecraft.getInstance().level != null
                && Minecraft.getInstance().level.getEntity(playerId) instanceof AbstractClientPlayer shadowPlayer) {
            SubmittedTarget section = SHADOWS.next();
            drawShadowStandIn(shadowPlayer, form, poseStack, partial, section);
            section.submit(collector, poseStack);
        }
        // Sets the held-items flag as a side effect. Vanilla still runs when the form shows held
        // items, and drawsHeldItemsOnly reports it until onPlayerDrawn clears it. On the early
        // null return the flag keeps its old value.
        return !heldItemsOnly(form);
    }

    /** Lets the player's form override their shadow radius; other players keep the given radius. */
    public static float playerShadowRadius(int playerId, float radius) {
        PlayerForm form = Forms.get(playerId);
        return form != null ? form.shadowRadius(radius) : radius;
    }

    /**
     * A form's shadow stand-in: its block disguise (unless in a fluid) or its swarm, drawn at the
     * form's anchor within the shadow pass's pose.
     */
    private static void drawShadowStandIn(AbstractClientPlayer player, PlayerForm form,
            PoseStack poseStack, float partialTick, DrawTarget target) {
        ShadowPass.countStandIn();
        Vec3 origin = new Vec3(form.anchorX(), form.anchorY(), form.anchorZ());
        // Paired with WorldView.end in the finally block, so a throwing draw cannot leave the
        // entity view open.
        PoseStack.Pose world = WorldView.beginEntity(poseStack.last());
        try {
            if (form.isSolidBlock()) {
                if (form.fluidSurface() == null) BLOCK_RENDERER.draw(form.disguise(), origin, target);
            } else {
                RENDERER.draw(player, form, origin, partialTick, target);
            }
        } finally {
            WorldView.end(world);
        }
    }

    /** Records and returns whether the form shows only held items. */
    private static boolean heldItemsOnly(PlayerForm form) {
        heldItemsOnly = form.showsHeldItems();
        return heldItemsOnly;
    }

    /** True when the most recent {@link #onSubmitPlayer} call stood in held items only. */
    public static boolean drawsHeldItemsOnly() {
        return heldItemsOnly;
    }

    /** A player draw finished: clear the held-items-only flag. */
    public static void onPlayerDrawn() {
        heldItemsOnly = false;
    }

    /**
     * The use key. Returns true when one of the powers consumed it: carry, the wearable mob power,
     * imitating the aimed entity, or boarding a boat from the water.
     */
    public static boolean onUseKey() {
        Minecraft mc = Minecraft.getInstance();
        // While blown apart, every use press is swallowed so no other power acts.
        if (LocalPower.blownApart())
            return true; // mid-blast: wait for the cubes to gather
        if (LocalPower.useCarry(mc)) return true;
        boolean sneaking = mc.player != null && mc.player.isShiftKeyDown();
        // While sneaking, imitating the aimed entity gets the first chance, before the mob power
        // is tried.
        if (!sneaking && LocalPower.tryMobPower(mc)) return true;
        // Imitate the entity you're looking at.
        if (mc.hitResult instanceof EntityHitResult hit && LocalPower.tryImitate(mc, hit.getEntity()))
            return true;
        if (LocalPower.tryMobPower(mc)) return true;
        return LocalPower.tryBoatFromWater(mc);
    }

    /**
     * Moves the local player's camera eye by the form's camera shift; other entities keep the given
     * position.
     */
    public static Vec3 onCameraEyes(Entity entity, double x, double y, double z) {
        Minecraft mc = Minecraft.getInstance();
        if (entity != mc.player)
            return new Vec3(x, y, z);
        PlayerForm form = Forms.get(entity.getId());
        // cameraShift receives the eye position lowered by eye height: an eye at y 65.62 with
        // height 1.62 passes y 64.0. A null shift leaves the eye unchanged.
        Vec3 shift = form != null ? form.cameraShift(new Vec3(x, y - entity.getEyeHeight(), z)) : null;
        return shift != null ? new Vec3(x + shift.x, y + shift.y, z + shift.z) : new Vec3(x, y, z);
    }

    /** The local player's form camera glide, if any. */
    @Nullable
    public static CameraGlide cameraGlide(Entity entity) {
        if (entity != Minecraft.getInstance().player) return null;
        PlayerForm form = Forms.get(entity.getId());
        return form != null ? form.cameraGlide() : null;
    }

    /**
     * The attack key: consumed while blown apart, or when it lets go of a hold, cancels the transfer
     * aim or cancels a carry.
     */
    public static boolean onAttackKey() {
        Minecraft mc = Minecraft.getInstance();
        if (LocalPower.blownApart())
            return true;
        if (LocalPower.letGoOnAttack(mc))
            return true;
        if (LocalPower.cancelTransferAim())
            return true;
        return LocalPower.cancelCarry(mc);
    }

    /** The mouse wheel; returns true when a power consumed it. */
    public static boolean onWheel(int notches) {
        return LocalPower.onWheel(Minecraft.getInstance(), notches);
    }

    /** True while movement input should be frozen. */
    public static boolean onMovementInput() {
        return LocalPower.inputFrozen();
    }

    /** True while sneak input belongs to the power (ascending or smothering). */
    public static boolean onSneakInput() {
        // A negative smothering value means not smothering.
        return LocalPower.ascending() || LocalPower.smothering() >= 0;
    }

    /**
     * Draws the first-person arm as its swarm. Returns true when the vanilla arm is replaced.
     */
    public static boolean onRenderArm(AbstractClientPlayer player, HumanoidArm side, PoseStack poseStack,
                                      DrawTarget target, int light) {
        // A body capture needs the full vanilla model, arms included.
        if (BodyCapture.isCapturing()) return false;
        FirstPersonArms.ArmSwarm arm = FirstPersonArms.update(player, side);
        // No arm swarm: let the vanilla arm draw.
        if (arm == null) return false;
        RENDERER.drawArm(arm.swarm(), arm.body(), arm.skin(), null, light, poseStack.last(), target);
        return true;
    }

    /**
     * Draws the first-person cube view for the main hand. Returns true when the vanilla hand should
     * be hidden.
     */
    public static boolean onRenderHand(InteractionHand hand, PoseStack poseStack, DrawTarget target, int light) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return false;
        PlayerForm form = Forms.get(mc.player.getId());
        // A hidden model with arms fully invisible hides both hands before FirstPersonCube is
        // consulted or updated.
        if (form != null && form.hidesModel() && form.armVisibility() <= 0.0f) return true;
        boolean handled = FirstPersonCube.hidesHands(form);
        // The off hand only reports whether it is hidden; the cube view draws for the main hand
        // only.
        if (hand != InteractionHand.MAIN_HAND) return handled;
        FirstPersonCube.View view = FirstPersonCube.update(mc.player, form);
        if (view != null) RENDERER.drawArm(view.swarm(), view.frame(), view.skin(), view.disguise(), light, poseStack.last(), target);
        return handled;
    }

    /**
     * Collector variants: draw into a pooled target and submit it, keeping the same return value.
     */
    public static boolean onRenderArm(AbstractClientPlayer player, HumanoidArm side, PoseStack poseStack, SubmitNodeCollector collector, int light) {
        // The pooled target is submitted even when nothing replaced the arm, so every call uses
        // one section.
        SubmittedTarget target = HANDS.next();
        boolean replaced = onRenderArm(player, side, poseStack, target, light);
        target.submit(collector, poseStack);
        return replaced;
    }
    public static boolean onRenderHand(InteractionHand hand, PoseStack poseStack, SubmitNodeCollector collector, int light) {
        SubmittedTarget target = HANDS.next();
        boolean hidden = onRenderHand(hand, poseStack, target, light);
        target.submit(collector, poseStack);
        return hidden;
    }

    /** Forwards damage taken by a player to their form. */
    public static void onDamaged(LivingEntity victim, DamageSource source) {
        if (!(victim instanceof AbstractClientPlayer damaged)) return;
        PlayerForm form = Forms.get(damaged.getId());
        if (form != null) form.onDamaged(damaged, source);
    }

    /** An explosion at the given point: notify the local power and every form. */
    public static void onExplosion(double x, double y, double z) {
        Minecraft mc = Minecraft.getInstance();
        LocalPower.onExplosion(mc, new Vec3(x, y, z));
        if (mc.level != null)
            Forms.onExplosion(mc.level, x, y, z);
    }

    /**
     * True when rocket particles boosting this player should be hidden: the player has a visible
     * form.
     */
    public static boolean hidesRocketParticles(@Nullable LivingEntity boosted) {
        if (!(boosted instanceof AbstractClientPlayer player)) return false;
        PlayerForm form = Forms.get(player.getId());
        return form != null && form.isVisible();
    }

    /** Connection ended: drop all client state. */
    public static void onLoggingOut() {
        // Resets per-connection state so the next world starts with no forms, powers, cached skins
        // or abilities.
        Forms.clear();
        TerrainOverlay.clear();
        FirstPersonArms.clear();
        FirstPersonCube.clear();
        LocalPower.reset();
        SkinPixels.clear();
        ClientAbilities.reset();
    }
}
