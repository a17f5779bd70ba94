package fr.jallarex.client.form;

import fr.jallarex.client.mob.MobLook;
import fr.jallarex.client.swarm.BodyCapture;
import fr.jallarex.client.swarm.BodyFrame;
import fr.jallarex.client.swarm.MorphPhase;
import fr.jallarex.client.swarm.RawQuads;
import fr.jallarex.client.swarm.Shapeshift;
import fr.jallarex.client.swarm.Swarm;
import fr.jallarex.network.PowerState;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side shapeshifting state of one player: the morph phase, the swarm that draws the body, and
 * the stages layered over it (disguise, mob, transfer, water, climb, smother, wings, ascension).
 */
public final class PlayerForm {
    /**
     * A move longer than this many blocks between two frames counts as a teleport. Velocity is
     * then left alone and the swarm is told to jump rather than trail.
     */
    private static final double TELEPORT_DISTANCE = 6;

    /** The state the player asked for, applied on the next {@link #frame}. */
    private PowerState wanted = PowerState.HUMAN;

    private MorphPhase phase = MorphPhase.HUMAN;
    private float phaseTime;
    /** True on the frame a morph-out finishes. */
    private boolean finishedThisFrame;

    private final BodyCapture capture = new BodyCapture();
    private final RawQuads quads = new RawQuads();
    private final BodyFrame body = new BodyFrame();
    private final Swarm.Motion motion = new Swarm.Motion();
    private @Nullable Swarm swarm;

    /** The player's interpolated position on the last frame, once one has been seen. */
    private boolean hasAnchor;
    /**
     * Only meaningful once hasAnchor is set. Until then the first move would be measured from the
     * origin.
     */
    private double anchorX, anchorY, anchorZ;
    /** Where a blast went off next to a solid creeper form, waiting to burst the body. */
    private @Nullable Vec3 burstAt;
    /** Clock time the pending blast was recorded. */
    private float burstTime;

    /** How long a pending burst is kept while a mob form is still wanted and active. */
    private static final float BURST_WAIT = 3.0f;

    /** How close a blast has to be to burst a solid creeper form. */
    private static final double CREEPER_BURST_REACH = 1.5;

    /** Smoothed velocity in blocks per second. */
    private float velX, velY, velZ;
    /** How far the cube has taken over the form, 0 to 1. */
    private float cubeBlend;
    /** Eased toward 1 while the player is fall-flying. */
    private float glideBlend;
    private final DisguiseStages disguise = new DisguiseStages();
    /** The mob form: the shape drawn as particles and the solid body that forms instead. */
    private final MobStages mob = new MobStages();
    private final TransferStages transfer = new TransferStages();
    private final WaterStages water = new WaterStages();
    private final ClimbStages climb = new ClimbStages();
    private final SmotherStages smother = new SmotherStages();
    /** What is flying at the body right now. */
    private final PartingSense parting = new PartingSense();
    /** The swarm's reactions to hits and blasts. */
    private final HitReactions hits = new HitReactions();
    /** What the shape stands on this frame. */
    private final GroundSense floor = new GroundSense();
    private final WingStages wings = new WingStages();
    private final AscensionStages ascension = new AscensionStages();

    /** True only before the first frame is seen. */
    private boolean fresh = true;
    /** Jumps and landings, tracked per tick and taken per frame. */
    private final GroundTracker ground = new GroundTracker();
    /** The impact of the last hard landing, or -1 if none yet. */
    private float lastImpact = -1f;

    /** Tell the body what shape it ought to be. Held for the next {@link #frame}. */
    public void setWanted(PowerState state) {
        this.wanted = state;
    }

    /** What was last asked for. */
    public PowerState wanted() {
        return wanted;
    }

    /** Whether the player model should be hidden this frame. */
    public boolean hidesModel() {
        return phase != MorphPhase.HUMAN;
    }

    /** Whether there is nothing left to draw or hold. */
    public boolean isIdle() {
        // Idle needs all of these: fully human, no swarm or transfer asked for, and no mob stage
        // left running.
        return phase == MorphPhase.HUMAN && !wanted.swarm() && wanted.transfer() == null && mob.idle();
    }

    /** Whether the mob has formed solid. */
    public boolean isMobSolid() {
        return mob.isSolid();
    }

    /** The look of the mob body, if there is one. */
    public @Nullable MobLook mobLook() {
        return mob.look();
    }

    /** Whether any phase of the mob form is still running. */
    public boolean mobBusy() {
        return mob.busy(wanted.mob(), swarm);
    }

    /**
     * Visibility of the arms: the lowest of what the mob form, hits, water, climb, smother and ascension
     * allow.
     */
    public float armVisibility() {
        // The most restrictive stage wins. With water at 0.7, the arms show at no more than 0.3,
        // whatever the others allow.
        return Math.min(Math.min(Math.min(mob.armVisibility(), hits.armVisibility(Forms.clock())),
                Math.min(1f - water.blend(), Math.min(1f - climb.blend(), 1f - smother.blend()))),
                ascension.armVisibility());
    }

    /**
     * Whether the body's own held items should draw this frame.
     */
    public boolean showsHeldItems() {
        // Held items draw only on a plain swarm body. It must have no mob, no disguise, less than
        // half cube, arms mostly visible and no flight.
        return phase != MorphPhase.HUMAN && !mob.active() && armVisibility() > 0.5f && cubeBlend < 0.5f
                && disguise.idle() && wanted.disguise() == null && (swarm == null || !swarm.flying());
    }

    /** The radius of the shadow on the ground, scaled by the mob, disguise and transfer stages. */
    public float shadowRadius(float playerRadius) {
        float squeeze = swarm != null ? transfer.shadowScale(swarm, Forms.clock()) : 1f;
        return mob.shadowRadius(playerRadius) * disguise.shadowScale() * squeeze;
    }

    /** The swarm to hand to the render state this frame, or null if nothing is drawn. */
    public @Nullable Swarm drawSwarm() {
        return mob.drawSwarm(swarm);
    }

    /** The frame to hand to the render state. */
    public BodyFrame drawFrame() {
        return mob.drawFrame(body);
    }

    public MorphPhase phase() {
        return phase;
    }

    /** Seconds into the current phase. */
    public float phaseTime() {
        return phaseTime;
    }

    public boolean isSolidBlock() {
        return disguise.isSolidBlock();
    }

    public @Nullable fr.jallarex.client.disguise.FluidSurface fluidSurface() {
        return disguise.surface();
    }

    public boolean fluidInTerrain() {
        return disguise.inTerrain();
    }

    /** The current disguise, if any. */
    public @Nullable fr.jallarex.network.Disguise disguise() {
        return disguise.disguise();
    }

    /** The shape of the current disguise, if any. */
    public @Nullable fr.jallarex.client.disguise.DisguiseShape disguiseShape() {
        return disguise.shape();
    }

    /** Whether the disguise is still forming. */
    public boolean disguiseForming() {
        return disguise.forming();
    }

    /** Seconds into the current disguise cycle. */
    public float disguiseTime() {
        return disguise.time();
    }

    /** How much cube is over the form this frame. */
    public float cubeBlend() {
        return cubeBlend;
    }

    /** Whether the transfer with the given serial has started. */
    public boolean transferStarted(int serial) {
        return transfer.started(serial);
    }

    /** How far the camera should be shifted from the feet, or null when it isn't. */
    public @Nullable Vec3 cameraShift(Vec3 feet) {
        Vec3 shift = swarm != null ? transfer.cameraShift(swarm, Forms.clock(), feet) : null;
        float lift = ascension.lift();
        // Without lift, the transfer shift is returned as is, null included.
        if (lift == 0f) return shift;
        return shift != null ? shift.add(0, lift, 0) : new Vec3(0, lift, 0);
    }

    /**
     * Writes the swarm's head lag into {@code out} (x, y, z), or zeros when there is no swarm.
     */
    public void headLag(float[] out) {
        if (swarm != null) {
            swarm.headLag(body, out);
        } else {
            out[0] = out[1] = out[2] = 0f;
        }
    }

    public AscensionStages ascension() {
        return ascension;
    }

    /** The camera glide during a transfer, or null. */
    public @Nullable CameraGlide cameraGlide() {
        return swarm != null ? transfer.cameraGlide(swarm, Forms.clock()) : null;
    }

    /** Whether the swarm's flight has landed. */
    public boolean transferLanded() {
        return swarm != null && swarm.flightLanded(Forms.clock());
    }

    public @Nullable Swarm swarm() {
        return swarm;
    }

    public BodyFrame body() {
        return body;
    }

    public net.minecraft.resources.Identifier skin() {
        return capture.skin();
    }

    public double anchorX() {
        return anchorX;
    }

    public double anchorY() {
        return anchorY;
    }

    public double anchorZ() {
        return anchorZ;
    }

    /** The impact of the last hard landing. */
    public float lastImpact() {
        return lastImpact;
    }

    /** Whether this form has anything on screen this frame. */
    public boolean isVisible() {
        // On the frame a morph-out ends, the phase is already HUMAN, but the swarm still draws
        // once more.
        return drawSwarm() != null && (phase != MorphPhase.HUMAN || finishedThisFrame);
    }

    /** Per-tick update of ground tracking and the mob form. */
    public void tick(AbstractClientPlayer player) {
        ground.tick(player);
        mob.follow(player);
    }

    /**
     * Advance and pose this one player for the current frame.
     */
    public void frame(AbstractClientPlayer player, float partialTick, float dt, float time) {
        // Cleared every frame, so it is true for exactly the frame the morph-out completes.
        finishedThisFrame = false;

        Vec3 anchor = player.getPosition(partialTick);
        float moveX = 0, moveY = 0, moveZ = 0;
        // The first frame counts as a teleport, so no velocity spike is taken from the unset
        // anchor.
        boolean teleported = !hasAnchor;
        if (hasAnchor) {
            moveX = (float) (anchor.x - anchorX);
            moveY = (float) (anchor.y - anchorY);
            moveZ = (float) (anchor.z - anchorZ);
            // Compared squared: 6 blocks gives 36, so a move of (5, 0, 4) gives 41 and is a
            // teleport.
            if (moveX * moveX + moveY * moveY + moveZ * moveZ > TELEPORT_DISTANCE * TELEPORT_DISTANCE) teleported = true;
        }
        anchorX = anchor.x;
        anchorY = anchor.y;
        anchorZ = anchor.z;
        hasAnchor = true;
        // Skipped when dt is zero, to avoid dividing by it, and on teleports. The smoothing weight
        // at 60 fps (dt about 0.0167) is about 0.15.
        if (dt > 0 && !teleported) {
            float tau = 1f - (float) Math.exp(-dt * 10f);
            velX += (moveX / dt - velX) * tau;
            velY += (moveY / dt - velY) * tau;
            velZ += (moveZ / dt - velZ) * tau;
        }

        water.update(player, partialTick, dt, anchorX, anchorY, anchorZ, (float) Math.sqrt(velX * velX + velZ * velZ));
        climb.update(player, wanted, partialTick, dt, time, anchorX, anchorY, anchorZ, teleported);
        smother.update(player, partialTick, dt, time, anchorX, anchorY, anchorZ);
        parting.update(player, partialTick, anchorX, anchorY, anchorZ, time,
                // Nothing to part when the body is not drawn, or when a mob form is drawn in its place.
                phase != fr.jallarex.client.swarm.MorphPhase.HUMAN && !mob.active());

        // The cube eases in and out over 0.35 seconds.
        float cubeGoal = wanted.cube() ? 1f : 0f;
        // The step is capped at dt / 0.35, so a full swing takes 0.35 seconds at any frame rate.
        // At dt 0.05 each frame moves about 0.14.
        cubeBlend += net.minecraft.util.Mth.clamp(cubeGoal - cubeBlend, -dt / 0.35f, dt / 0.35f);
        glideBlend += ((player.isFallFlying() ? 1f : 0f) - glideBlend) * (1f - (float) Math.exp(-dt * 3.5f));

        // Wings and ascension need a swarm that is in or past morph-in, and a body no other stage holds.
        boolean swarmOn = wanted.swarm() && phase != MorphPhase.HUMAN && phase != MorphPhase.MORPH_OUT;
        // The thresholds leave a small margin, so wings and ascension wait until the other stages
        // have nearly faded out, not just been released.
        boolean bodyFree = !wanted.cube() && cubeBlend < 0.05f && wanted.disguise() == null && wanted.mob() == null
                && !mob.active() && wanted.transfer() == null
                && (swarm == null || !swarm.flying()) && !wanted.climb() && water.blend() < 0.02f
                && climb.blend() < 0.02f && smother.blend() < 0.02f;
        fr.jallarex.ability.AbilitySet abilities = fr.jallarex.ability.Abilities.of(player);
        ascension.update(player, swarmOn && abilities.usable(fr.jallarex.ability.Ability.ASCENSION), bodyFree,
                phase == MorphPhase.SWARM && swarm != null && swarm.shift == null, dt, anchorX, anchorY, anchorZ);
        wings.update(player, swarmOn && abilities.usable(fr.jallarex.ability.Ability.WINGS), bodyFree, partialTick,
                dt, time, velX, velZ, ascension);

        // A swarm still mid-shift or in flight keeps the form alive even after nothing asks for
        // it, so it is never dropped halfway.
        boolean wantSwarm = wanted.swarm() || wanted.transfer() != null || mob.active()
                || (swarm != null && (swarm.shift != null || swarm.flying()));
        if (phase == fr.jallarex.client.swarm.MorphPhase.HUMAN && !wantSwarm) {
            swarm = null;
            // Drop landings met while no shape is worn, so they don't play on the next shape.
            ground.clearPending();
            return;
        }

        // Without a body to pose, the phase does not advance this frame.
        if (!captureBody(player, partialTick, time)) return;

        // On the first frame, a player already wearing a mob form appears as that mob straight away.
        if (fresh && phase == MorphPhase.HUMAN && wanted.mob() != null && mob.appear(wanted.mob(), player)) {
            swarm = new Swarm(body);
            phase = MorphPhase.SWARM;
            phaseTime = 0;
        }
        // Cleared only once a frame gets this far. Frames that returned early, still human or
        // without a body, do not use up the first-frame appearance.
        fresh = false;

        advancePhase(wantSwarm, dt);
        // After a finished morph-out the swarm is kept for its last draw but not stepped.
        if (swarm == null || finishedThisFrame) return;

        boolean settled = phase == MorphPhase.SWARM && disguise.idle() && swarm.shift == null;
        boolean canStartMob = settled && !swarm.flying();
        // A pending creeper blast waits while the mob form is still wanted and active, up to BURST_WAIT;
        // otherwise it bursts the body now.
        if (burstAt != null) {
            if (wanted.mob() != null && mob.active()) {
                // The blast is dropped after BURST_WAIT seconds without bursting anything.
                if (time - burstTime > BURST_WAIT) burstAt = null;
            } else {
                // Bursting a solid mob replaces the swarm with the one it breaks into.
                if (mob.isSolid()) swarm = mob.burst(body, time);
                if (!mob.active()) hits.burst(player, swarm, body, burstAt, anchorX, anchorY, anchorZ, time);
                burstAt = null;
            }
        }
        // The mob stage may hand back a different swarm, so the field is reassigned.
        swarm = mob.update(player, wanted.mob(), swarm, body, capture.skin(), canStartMob,
                partialTick, dt, time);

        // Jumps and landings are taken every frame, and played on whatever swarm is drawn.
        Swarm active = drawSwarm();
        // Impact takes precedence over a plain landing. lastImpact is only recorded for hard
        // impacts.
        boolean jump = ground.takeJump();
        float landing = ground.takeLanding();
        float impact = ground.takeImpact();
        // Nothing is played on the mob's last voxel frame, though the events are still consumed.
        if (active != null && !mob.lastVoxelFrame()) {
            if (jump) active.onJump(time);
            if (impact >= 0) { active.onImpact(drawFrame(), time, impact, velY); lastImpact = impact; }
            else if (landing >= 0) active.onLand(drawFrame(), time, landing);
        }

        Swarm drawn = drawSwarm();
        floor.update(player.level(), anchorX, anchorY, anchorZ, drawn != null && drawn.onTheGround());

        // A forming mob drives its own flight; otherwise the player's swarm is stepped.
        if (mob.forming()) {
            fillMotion(mob.flightMotion(), player, dt, time, moveX, moveY, moveZ, teleported);
            mob.stepFlight();
        } else if (!mob.active()) {
            // The level is cast because disguise needs the client level.
            disguise.update(player.getId(), wanted.disguise(), swarm, (ClientLevel) player.level(), dt);
            transfer.update(wanted.transfer(), swarm, body, player, anchorX, anchorY, anchorZ, time,
                    settled && !mob.active());
            fillMotion(motion, player, dt, time, moveX, moveY, moveZ, teleported);
            swarm.step(motion, body);
        }
        mob.releaseOldLook(swarm);
    }

    /**
     * Bring the body frame up to this frame, creating or replacing the swarm around it when the
     * layout has changed since the last one. False if there is no body to pose right now.
     */
    private boolean captureBody(AbstractClientPlayer player, float partialTick, float time) {
        // If capture fails, an existing swarm keeps last frame's body and carries on. Without a
        // swarm there is nothing to pose.
        if (!capture.capture(player, partialTick, quads)) return swarm != null;
        boolean layoutChanged = body.update(quads);
        BodyFrame previous = layoutChanged ? body.takePrevious() : null;
        // An empty capture means no body to pose, even though the layout was updated.
        if (body.count == 0) return false;
        if (layoutChanged && swarm != null) {
            // Same skin and particle count: only the equipment changed, so re-equip the existing swarm.
            if (previous != null && sameSkin(previous, body) && swarm.size == previous.count
                    && (swarm.shift == null || swarm.shift.isEquipment()) && !swarm.flying() && !mob.active()) {
                swarm = Shapeshift.reequip(swarm, previous, capture.skin(), body, time);
            } else {
                swarm = new Swarm(body);
                // A swarm replaced mid-morph-in restarts its morph-in, so it doesn't appear fully
                // formed.
                if (phase == MorphPhase.MORPH_IN) swarm.beginMorphIn(body);
            }
        }
        return true;
    }

    /** Whether both frames start with the same type. */
    private static boolean sameSkin(BodyFrame a, BodyFrame b) {
        // Only the first type is compared. Null or empty type arrays never count as the same skin.
        return a.types != null && b.types != null && a.types.length > 0 && b.types.length > 0
                && a.types[0] == b.types[0];
    }

    /**
     * Morph-in lasts 0.9 seconds and morph-out 1.0 second. phaseTime is advanced before the
     * switch, and every transition resets it to zero.
     */
    private void advancePhase(boolean wantSwarm, float dt) {
        phaseTime += dt;
        switch (phase) {
            // Reached only when a swarm is wanted or was just made, so HUMAN always moves on to
            // MORPH_IN here.
            case HUMAN -> {
                swarm = new Swarm(body);
                swarm.beginMorphIn(body);
                enter(MorphPhase.MORPH_IN);
            }
            case MORPH_IN -> {
                if (!wantSwarm) enter(MorphPhase.MORPH_OUT);
                else if (phaseTime >= 0.9f) enter(MorphPhase.SWARM);
            }
            case SWARM -> {
                if (!wantSwarm) enter(MorphPhase.MORPH_OUT);
            }
            case MORPH_OUT -> {
                // A morph-out that is wanted again goes straight back to SWARM, not through
                // another morph-in.
                if (wantSwarm) {
                    enter(MorphPhase.SWARM);
                } else if (phaseTime >= 1.0f) {
                    enter(MorphPhase.HUMAN);
                    finishedThisFrame = true;
                }
            }
        }
    }

    private void enter(MorphPhase next) {
        phase = next;
        phaseTime = 0;
    }

    private void fillMotion(Swarm.Motion m, AbstractClientPlayer player, float dt, float time,
                            float moveX, float moveY, float moveZ, boolean teleported) {
        m.dt = dt;
        m.time = time;
        m.phase = phase;
        m.phaseTime = phaseTime;
        m.moveX = moveX;
        m.moveY = moveY;
        m.moveZ = moveZ;
        m.velX = velX;
        m.velY = velY;
        m.velZ = velZ;
        m.teleported = teleported;
        // The wake grows with horizontal speed between 2.5 and 8 blocks per second.
        float horizontal = (float) Math.sqrt(velX * velX + velZ * velZ);
        // Maps 2.5 to 8 blocks per second onto 0 to 1. For example, 5.25 blocks per second gives
        // 0.5.
        m.wake = net.minecraft.util.Mth.clamp((horizontal - 2.5f) / 5.5f, 0f, 1f);
        m.airborne = !player.onGround() && !player.isInWater() && !player.getAbilities().flying;

        // The cube is dropped during morph-out so the body reassembles as itself.
        m.cube = phase == MorphPhase.MORPH_OUT ? 0f : cubeBlend;
        m.anchorX = anchorX;
        m.anchorY = anchorY;
        m.anchorZ = anchorZ;

        water.fill(m);
        climb.fill(m, phase == MorphPhase.MORPH_OUT);
        smother.fill(m, phase == MorphPhase.MORPH_OUT);
        disguise.fill(m);
        parting.fill(m);
        floor.fill(m);
        wings.fill(m);
        m.gliding = glideBlend;
        m.lift = ascension.lift();
        m.elytraScale = ascension.elytraScale();
    }

    public float waterBlend() { return water.blend(); }

    public float smotherBlend() { return smother.blend(); }

    public float smotherSqueeze() { return smother.squeeze(); }

    public float climbBlend() { return climb.blend(); }

    public @Nullable fr.jallarex.client.swarm.BlobPose blobPose() { return climb.pose(); }

    public int projectilesInReach() { return parting.projectiles(); }

    public int strokesInProgress() { return parting.blades(); }

    public void onDamaged(AbstractClientPlayer player, net.minecraft.world.damagesource.DamageSource source) {
        // Only a drawn swarm that is neither a mob form nor a disguise reacts to hits.
        if (phase == MorphPhase.HUMAN || swarm == null || mob.active() || wanted.disguise() != null) return;
        hits.react(player, source, swarm, body, parting, anchorX, anchorY, anchorZ, Forms.clock());
    }

    public float lastBlastTorn() {
        return hits.lastTorn();
    }

    /** Whether a blast is still holding the body apart. */
    public boolean blownApart() {
        return swarm != null && swarm.blastHoldsBody(Forms.clock());
    }

    public void onExplosion(AbstractClientPlayer player, double x, double y, double z) {
        // A blast close to a solid creeper form is kept to burst the body on the next frame.
        MobLook look = mob.isSolid() ? mob.look() : null;
        // Compared squared, so the reach of 1.5 becomes 2.25. A burst pending from this path skips
        // the ordinary blast reaction.
        if (look != null && fr.jallarex.power.MobAction.mobId(look.form).equals("creeper")
                && player.position().distanceToSqr(x, y, z) < CREEPER_BURST_REACH * CREEPER_BURST_REACH) {
            burstAt = new Vec3(x, y, z);
            burstTime = Forms.clock();
            return;
        }
        if (phase == MorphPhase.HUMAN || swarm == null || mob.active() || wanted.disguise() != null) return;
        hits.explosionAt(player, swarm, body, new Vec3(x, y, z), anchorX, anchorY, anchorZ, Forms.clock());
    }

    public float waterSurfaceY() { return water.surfaceY(); }

    public float rowPhase() { return water.rowPhase(); }
}
