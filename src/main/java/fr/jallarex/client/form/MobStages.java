package fr.jallarex.client.form;

import fr.jallarex.client.mob.MobLook;
import fr.jallarex.client.swarm.BodyFrame;
import fr.jallarex.client.swarm.MorphPhase;
import fr.jallarex.client.swarm.Shapeshift;
import fr.jallarex.client.swarm.Swarm;
import fr.jallarex.network.MobForm;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * One player's mob form stages. The old mob lingers while a swarm still targets it; the new mob forms in; then the mob stays solid until the player changes form again.
 */
final class MobStages {
    /**
     * NONE means no mob form is worn, although an outgoing look may still linger until
     * releaseOldLook drops it.
     */
    private enum Stage { NONE, FORMING, SOLID }

    private Stage stage = Stage.NONE;
    @Nullable private MobLook look;
    @Nullable private MobLook oldLook;
    @Nullable private Swarm swarm;

    private final Swarm.Motion motion = new Swarm.Motion();
    private float time;          /* flight clock */
    private float pinAt;         /* flight time when the swarm converges to the mob */
    private boolean lastVoxelFrame;

    /**
     * A form whose build failed is skipped until the wanted serial changes. The sentinel only
     * blocks a serial equal to Integer.MIN_VALUE.
     */
    private int failedSerial = Integer.MIN_VALUE; /* form that could not be built */
    /**
     * Counts consecutive frames on which a new look was built but could not be captured. It is
     * reset on the first success.
     */
    private int attempts;
    private float shadowBlend;
    private float shadowRadius = 0.5F;
    private float armVisibility = 1.0F;
    /**
     * Negative means the player has never broken back from a mob, so the arm may show at once.
     */
    private float breakTime = -1.0F;

    /** Currently wearing a mob form. */
    boolean active() { return stage != Stage.NONE; }

    boolean forming() { return stage == Stage.FORMING; }

    /**
     * Unlike !active(), this also waits for the outgoing look to be released.
     */
    boolean idle() { return stage == Stage.NONE && oldLook == null; }

    /** A solid, fully-formed mob. */
    boolean isSolid() { return stage == Stage.SOLID && look != null; }

    /** The mob to draw this frame, if any. */
    @Nullable MobLook look() { return stage == Stage.NONE ? null : look; }

    /** The flight ends this frame: the mob shows itself, the swarm has gone. */
    boolean lastVoxelFrame() { return lastVoxelFrame; }

    /**
     * Whether a new intent must wait: mid-flight, a solid mob facing a different (or no) form, or a player swarm still
     * in the middle of a shift.
     */
    boolean busy(@Nullable MobForm want, @Nullable Swarm playerSwarm) {
        if (stage == Stage.FORMING) return true;
        // A solid mob only accepts an intent for exactly its own form. Anything else still has to
        // be started or broken back.
        if (stage == Stage.SOLID) return want == null || look == null || !want.equals(look.form);
        // With no form worn, any wanted form is still pending, and so is a player swarm mid-shift.
        return want != null || (playerSwarm != null && playerSwarm.shift != null);
    }

    float armVisibility() { return armVisibility; }

    float shadowRadius(float playerRadius) { return Mth.lerp(shadowBlend, playerRadius, shadowRadius); }

    /**
     * The swarm to draw this frame: the flight swarm while forming or on its last frame, none for a solid mob,
     * otherwise the player's own swarm.
     */
    @Nullable Swarm drawSwarm(@Nullable Swarm playerSwarm) {
        // On the settling frame the stage is already SOLID, but the flight swarm is drawn one last
        // time.
        if (stage == Stage.FORMING || lastVoxelFrame) return swarm;
        return stage == Stage.SOLID ? null : playerSwarm;
    }

    /** The anatomy that must describe this frame; during a mob flight it is the target mob, else the player's own body. */
    BodyFrame drawFrame(BodyFrame playerBody) {
        return (stage == Stage.FORMING || lastVoxelFrame) && look != null ? look.frame : playerBody;
    }

    /** Keep the mob looks in step with the player. */
    void follow(AbstractClientPlayer player) {
        if (look != null) look.follow(player);
        if (oldLook != null) oldLook.follow(player);
    }

    /**
     * Skips the gather entirely: shows the form's mob as solid at once. Returns whether the mob could be built in this world.
     */
    boolean appear(MobForm want, AbstractClientPlayer player) {
        MobLook created = MobLook.create(want, player.level());
        if (created == null) return false;
        created.follow(player);
        look = created;
        stage = Stage.SOLID;
        shadowRadius = created.shadowRadius();
        // Appearing skips the fades: the full mob shadow and hidden arm apply on this same frame.
        shadowBlend = 1.0F;
        armVisibility = 0.0F;
        return true;
    }

    /**
     * Drives the mob forms for this frame; returns the player's swarm, replaced when a solid mob breaks back into the player.
     */
    Swarm update(AbstractClientPlayer player, @Nullable MobForm want, Swarm playerSwarm, BodyFrame body, Identifier skin, boolean canStart, float partialTick, float dt, float now) {
        // The settling frame has now been drawn, so the flight swarm is dropped before this
        // frame's stage logic.
        if (lastVoxelFrame) {
            lastVoxelFrame = false;
            swarm = null;
        }
        switch (stage) {
            case NONE -> {
                // A serial that already failed is not retried every frame, but a new serial gets a
                // fresh try.
                if (want != null && want.serial() != failedSerial && canStart) begin(player, want, playerSwarm, body, skin, partialTick, now, false);
            }
            // The flight clock only runs while forming. stepFlight reads it to choose the phase
            // and the end.
            case FORMING -> time += dt;
            case SOLID -> {
                if (want == null) playerSwarm = breakBack(body, skin, partialTick, now);
                else if (!want.equals(look.form) && want.serial() != failedSerial) begin(player, want, playerSwarm, body, skin, partialTick, now, true);
            }
        }

        /* In flight, the targets track the animating bodies — unless no longer referenced. */
        if (stage == Stage.FORMING && look != null) look.capture(partialTick);
        // The outgoing look keeps animating only while some swarm still shifts from its anatomy.
        if (oldLook != null && referencesOldLook(playerSwarm)) oldLook.capture(partialTick);

        float shadowGoal = stage != Stage.NONE ? 1.0F : 0.0F;
        // Limits the change to dt per second, so a full shadow fade takes one second.
        shadowBlend += Mth.clamp(shadowGoal - shadowBlend, -dt / 1.0F, dt / 1.0F);
        // The arm returns only 0.4 s after a break back, so it does not pop in while the mob
        // unravels.
        boolean armBack = stage == Stage.NONE && (breakTime < 0.0F || now - breakTime > 0.4F);
        float armGoal = armBack ? 1.0F : 0.0F;
        // The arm fades over 0.3 s, for example by about 0.053 per 16 ms frame.
        armVisibility += Mth.clamp(armGoal - armVisibility, -dt / 0.3F, dt / 0.3F);
        return playerSwarm;
    }

    /** The motion reused by every flight step; phase and disguise are refilled each step. */
    Swarm.Motion flightMotion() { return motion; }

    /** One frame of the flight; ends it once it has settled into the target mob. */
    void stepFlight() {
        // Before pinAt the swarm flies freely; after it, it morphs out with its own clock starting
        // at zero.
        boolean pinning = time >= pinAt;
        motion.phase = pinning ? MorphPhase.MORPH_OUT : MorphPhase.SWARM;
        motion.phaseTime = pinning ? time - pinAt : time;
        motion.cube = 0.0F;
        motion.disguise = null;
        swarm.step(motion, look.frame);

        // Flight ends one second after pinning: 1.5 s from a human (pinAt 0.5) and 2.0 s between
        // mobs (pinAt 1.0).
        if (time >= pinAt + 1.0F) {
            stage = Stage.SOLID;
            lastVoxelFrame = true;
        }
    }

    /** Drop the outgoing look once no swarm in play is still targeting it. */
    void releaseOldLook(@Nullable Swarm playerSwarm) {
        if (oldLook != null && !referencesOldLook(playerSwarm)) oldLook = null;
    }

    /** Converge a swarm into the target mob: the player's own swarm from a human, the old look's across a mob-to-mob change. */
    private void begin(AbstractClientPlayer player, MobForm want, Swarm playerSwarm, BodyFrame body, Identifier skin, float partialTick, float now, boolean fromMob) {
        MobLook created = MobLook.create(want, player.level());
        // The new look is posed on the player before capture, so its first targets sit where the
        // player is.
        if (created != null) created.follow(player);
        if (created == null || !created.capture(partialTick)) {
            // A null build gives up at once. A failed capture is retried on each later frame and
            // abandoned after 120 in a row.
            if (created == null || ++attempts > 120) failedSerial = want.serial(); /* give up on this form */
            return;
        }
        attempts = 0;
        if (fromMob) {
            /* The mob on screen becomes the swarm the new look gathers out of; a failed capture bails before anything is committed. */
            if (!look.capture(partialTick)) return;
            oldLook = look;
            swarm = Shapeshift.fromPinned(oldLook.frame, skin, created.frame, now);
            // Between mobs the swarm needs longer before pinning than when gathering from the
            // player's own swarm.
            pinAt = 1.0F;
        } else {
            swarm = Shapeshift.fromSwarm(playerSwarm, body, skin, created.frame, now);
            pinAt = 0.5F;
        }
        // The new look is committed only after its swarm exists, so an early return leaves the
        // previous state untouched.
        look = created;
        shadowRadius = created.shadowRadius();
        stage = Stage.FORMING;
        time = 0.0F;
    }

    /**
     * The mob unravels to the human form; if the mob cannot be captured the swarm simply regroups into a gathering cloud.
     */
    private Swarm breakBack(BodyFrame body, Identifier skin, float partialTick, float now) {
        // The mob is dropped first whatever happens next; the arm timer starts from this moment.
        MobLook leaving = look;
        look = null;
        stage = Stage.NONE;
        breakTime = now;
        if (leaving != null && leaving.capture(partialTick)) {
            // Kept so the returned swarm's shift source keeps being captured until releaseOldLook
            // drops it.
            oldLook = leaving;
            return Shapeshift.fromPinned(leaving.frame, skin, body, now);
        }
        // Without a captured mob pose there is nothing to unravel from, so a new cloud gathers on
        // the body instead.
        Swarm fresh = new Swarm(body);
        fresh.gatherAt(0.0F, 0.5F, 0.0F, 0.6F, now);
        return fresh;
    }

    /** The mob bursts straight into a gathering cloud. */
    Swarm burst(BodyFrame body, float now) {
        look = null;
        // Unlike breakBack, nothing shifts from the mob afterwards, so the outgoing look goes too.
        oldLook = null;
        stage = Stage.NONE;
        breakTime = now;
        Swarm fresh = new Swarm(body);
        fresh.gatherAt(0.0F, 0.5F, 0.0F, 0.6F, now);
        return fresh;
    }

    /** Whether any swarm in play, the player's included, still shifts from the outgoing look's anatomy. */
    private boolean referencesOldLook(@Nullable Swarm playerSwarm) {
        if (oldLook == null) return false;
        BodyFrame frame = oldLook.frame;

        // Identity comparison: only this exact frame object counts as the outgoing anatomy.
        return (swarm != null && swarm.shift != null && swarm.shift.from == frame) || (playerSwarm != null && playerSwarm.shift != null && playerSwarm.shift.from == frame);
    }
}
