package fr.jallarex.client.form;

import fr.jallarex.client.disguise.BlockSkin;
import fr.jallarex.client.disguise.DisguiseShape;
import fr.jallarex.client.disguise.FluidPuddle;
import fr.jallarex.client.disguise.FluidSurface;
import fr.jallarex.client.render.TerrainOverlay;
import fr.jallarex.client.swarm.Swarm;
import fr.jallarex.network.Disguise;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * The disguise lifecycle: the cloud forms into the disguise, stays solid
 * while the disguise is held, and breaks apart when it is dropped. A fluid
 * disguise also shows its surface through {@link TerrainOverlay} while solid.
 */
final class DisguiseStages {

    /** The disguise lifecycle stage. */
    private enum Stage {NONE, FORMING, SOLID, BREAKING}

    private Stage stage = Stage.NONE;
    private float time;
    /** The disguise this lifecycle renders. */
    private @Nullable Disguise disguise;
    private @Nullable DisguiseShape shape;
    /** The fluid state of the current cycle (null for block disguises). */
    private @Nullable FluidPuddle puddle;
    private boolean inTerrain;

    /** True when the lifecycle is in NONE. */
    boolean idle() {
        return stage == Stage.NONE;
    }

    /** True while SOLID with a disguise. */
    boolean isSolidBlock() {
        return stage == Stage.SOLID && disguise != null;
    }

    /** The fluid surface of the current cycle, or null for a block disguise. */
    @Nullable FluidSurface surface() {
        return puddle != null ? puddle.surface : null;
    }

    /** How much of the player's shadow remains: full in NONE, shrinking over
     *  FORMING's wave, gone in SOLID, growing back over BREAKING. */
    float shadowScale() {
        // Without a shape the shadow stays full in every stage.
        if (shape == null) return 1;
        DisguiseShape.Timing t = shape.timing;
        return switch (stage) {
            case NONE -> 1;
            // Example: with a wave of 0.5 s, at time 0.25 the shadow is at half scale.
            case FORMING -> 1 - Mth.clamp(time / t.wave(), 0, 1);
            case SOLID -> 0;
            case BREAKING -> Mth.clamp(time / t.breaking(), 0, 1);
        };
    }

    /** True while the solid fluid disguise is shown in {@link TerrainOverlay}. */
    boolean inTerrain() {
        return inTerrain;
    }

    /** The disguise to render this frame, or null in NONE. */
    @Nullable Disguise disguise() {
        return stage == Stage.NONE ? null : disguise;
    }

    /** The cloud shape to render this frame, or null in NONE. */
    @Nullable DisguiseShape shape() {
        return stage == Stage.NONE ? null : shape;
    }

    /** True unless the cloud is breaking apart. */
    boolean forming() {
        return stage != Stage.BREAKING;
    }

    /** Stage clock; SOLID reports {@link Float#MAX_VALUE} so every gesture reads as finished. */
    float time() {
        return stage == Stage.SOLID ? Float.MAX_VALUE : time;
    }

    /** Advance the lifecycle one frame towards the wanted disguise. */
    void update(int owner, @Nullable Disguise want, Swarm swarm, ClientLevel level, float dt) {
        time += dt;
        // The shape was built for another swarm: rebuild it for this one.
        if (shape != null && shape.owner != swarm && disguise != null) plan(disguise, swarm, level);
        switch (stage) {
            case NONE -> {
                if (want != null) start(want, swarm, level);
            }
            case FORMING -> {
                if (want == null) enter(Stage.BREAKING);
                else if (time >= shape.timing.forming()) enter(Stage.SOLID);
            }
            case SOLID -> {
                boolean leaving = want == null || !want.equals(disguise);
                if (puddle != null) {
                    // A fluid disguise shows its surface cells in the terrain
                    // overlay while it stays; leaving waits until the overlay
                    // has been hidden.
                    inTerrain = !leaving && TerrainOverlay.show(owner, puddle.surface.cells);
                    // While hide() returns false the stage stays SOLID and retries next frame. The
                    // clock keeps running, but time() still reports MAX_VALUE.
                    if (leaving && !TerrainOverlay.hide(owner)) {
                        break;
                    }
                }
                if (want == null) enter(Stage.BREAKING);
                else if (leaving) start(want, swarm, level);
            }
            case BREAKING -> {
                if (want != null) {
                    // A new disguise during BREAKING restarts forming from a zero clock.
                    start(want, swarm, level);
                } else if (time >= shape.timing.breaking()) {
                    // Everything is dropped, so disguise(), shape() and surface() all return null
                    // until the next start.
                    stage = Stage.NONE;
                    shape = null;
                    puddle = null;
                    disguise = null;
                }
            }
        }
        // Runs every frame. After the return to NONE the shape is null, so it does nothing.
        updatePatches();
    }

    /** Update the shape's patches on the lifecycle clock. */
    private void updatePatches() {
        if (shape == null || shape.patches() == null) return;
        shape.patches().update(forming(), time());
    }

    /** Fill the disguise fields of {@code m}. */
    void fill(Swarm.Motion m) {
        m.disguise = shape();
        m.disguiseForming = forming();
        m.disguiseTime = time();
    }

    private void start(Disguise want, Swarm swarm, ClientLevel level) {
        disguise = want;
        plan(want, swarm, level);
        enter(Stage.FORMING);
    }

    /** Build the cloud for {@code target}; a block disguise clears the puddle. */
    private void plan(Disguise target, Swarm swarm, ClientLevel level) {
        if (target.isFluid()) {
            puddle = FluidPuddle.of(swarm, target, level);
            shape = puddle.shape;
            return;
        }
        // Clearing the puddle makes surface() return null and keeps the overlay branch of SOLID
        // from running.
        puddle = null;
        var skin = BlockSkin.of(target.state(), target.pos(), level);
        shape = DisguiseShape.forBody(swarm, skin);
    }

    /** Switch to {@code next}, restarting the stage clock. */
    private void enter(Stage next) {
        stage = next;
        // Every stage change hides inTerrain. SOLID sets it again on its next update.
        inTerrain = false;
        time = 0;
    }
}
