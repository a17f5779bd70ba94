package fr.jallarex.client.power;

import fr.jallarex.client.Hud;
import fr.jallarex.client.KeyBindings;
import fr.jallarex.client.form.Forms;
import fr.jallarex.client.form.PlayerForm;
import fr.jallarex.network.JallaRexNetwork;
import fr.jallarex.network.Transfer;
import fr.jallarex.network.TransferArrivalPayload;
import fr.jallarex.power.SwarmSqueeze;
import fr.jallarex.power.SwarmTransfer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The aim/travel half of the swarm's transfer: the bound key starts aiming, and a second press
 * commits to the previewed spot. A squeeze found by {@link SqueezeTrigger} starts travelling
 * directly ({@link #squeeze}).
 */
final class TransferAim
{
        /**
         * IDLE → AIMING on a press; AIMING → TRAVELING on a second press or a squeeze; back to
         * IDLE on arrival, cancel or timeout.
         */
        private enum Stage { IDLE, AIMING, TRAVELING }

        private Stage stage = Stage.IDLE;
        /** The destination while travelling, else null. */
        private @Nullable Transfer traveling;
        /** True once the arrival has been reported to the server. */
        private boolean arrivalSent;
        /** Ticks spent waiting for the landing, then for reaching the destination. */
        private int waitTicks;
        /**
         * Incremented before each transfer, so the first is 1. It is matched against
         * form.transferStarted to tell this transfer from older ones.
         */
        private int serial;

        boolean aiming()
        {
                return this.stage == Stage.AIMING;
        }

        boolean traveling()
        {
                return this.stage == Stage.TRAVELING;
        }

        /** The destination we're travelling toward, or null. */
        @Nullable Transfer active()
        {
                return this.traveling;
        }

        /** Key-press entry: starts aiming, or commits to the previewed spot. */
        void press(LocalPlayer player, boolean ready)
        {
                switch (this.stage)
                {
                        case IDLE ->
                        {
                                if (!ready)
                                {
                                        Hud.actionBar(player, Component.translatable("jallarex.msg.transfer_needs_swarm"));
                                        return;
                                }
                                if (!serverHasMod())
                                {
                                        // Without the mod on the server the transfer can't be committed.
                                        Hud.actionBar(player, Component.translatable("jallarex.msg.transfer_no_server"));
                                        return;
                                }
                                this.stage = Stage.AIMING;
                                Hud.actionBar(player, Component.translatable("jallarex.msg.transfer_aim",
                                        KeyBindings.TRANSFER.getTranslatedKeyMessage()));
                        }
                        case AIMING ->
                        {
                                // Uses partialTick 1.0, the end-of-tick position, not the rendered
                                // frame.
                                Vec3 target = SwarmTransfer.findDestination(player, 1.0F);

                                if (!ready)
                                {
                                        // Losing readiness while aiming leaves aiming silently.
                                        this.stage = Stage.IDLE;
                                        return;
                                }
                                if (target == null)
                                {
                                        Hud.actionBar(player, Component.translatable("jallarex.msg.transfer_no_target"));
                                        // No target keeps aiming, so the player can look elsewhere
                                        // and press again.
                                        return;
                                }
                                this.traveling = new Transfer(target.x, target.y, target.z, ++this.serial);
                                // Per-travel state is reset on every start; cancel() leaves it
                                // stale.
                                this.arrivalSent = false;
                                this.waitTicks = 0;
                                this.stage = Stage.TRAVELING;
                        }
                        default ->
                        {
                                // Already traveling: no-op.
                        }
                }
        }

        /**
         * The squeeze engine found a way on its own: the same transfer, started at the passage.
         * Ignored while already travelling — one destination at a time.
         */
        void squeeze(SwarmSqueeze.Squeeze squeeze)
        {
                // A squeeze may also interrupt aiming, replacing the previewed spot.
                if (this.stage == Stage.TRAVELING)
                        return;

                Vec3 feet = squeeze.feet();
                this.traveling = new Transfer(feet.x, feet.y, feet.z, ++this.serial, squeeze.passage());
                this.arrivalSent = false;
                this.waitTicks = 0;
                this.stage = Stage.TRAVELING;
        }

        /** Leaves aiming; true when it was aiming. */
        boolean cancelAim()
        {
                if (this.stage != Stage.AIMING)
                        return false;

                this.stage = Stage.IDLE;
                return true;
        }

        /** The destination previewed while aiming, or null. */
        @Nullable Vec3 preview(LocalPlayer player, float partialTick)
        {
                return this.stage == Stage.AIMING ? SwarmTransfer.findDestination(player, partialTick) : null;
        }

        /**
         * Drops aiming when no longer ready; while travelling, holds the player still, reports the
         * landing and gives up after 60 ticks without progress.
         */
        void tick(LocalPlayer player, boolean ready)
        {
                if (this.stage == Stage.AIMING && !ready)
                        this.stage = Stage.IDLE;

                // Both checks guard the later uses of traveling.
                if (this.stage != Stage.TRAVELING || this.traveling == null)
                        return;

                // No horizontal motion and no upward motion while travelling.
                player.setDeltaMovement(0.0, Math.min(0.0, player.getDeltaMovement().y), 0.0);

                // The form can be null. That counts as not landed and not started.
                PlayerForm form = Forms.get(player.getId());

                if (!this.arrivalSent)
                {
                        if (form != null && form.transferLanded())
                        {
                                JallaRexNetwork.sendToServer(new TransferArrivalPayload(this.traveling));
                                this.arrivalSent = true;
                                // The count restarts for the second phase: reaching the
                                // destination.
                                this.waitTicks = 0;
                        }
                        // Give up when the transfer has not started within 60 ticks.
                        else if ((form == null || !form.transferStarted(this.traveling.serial()))
                                && ++this.waitTicks > 60)
                        {
                                cancel();
                        }
                        return;
                }

                // Squared distance, so arrival means within 0.5 blocks.
                if (player.position().distanceToSqr(this.traveling.pos()) < 0.25)
                {
                        this.stage = Stage.IDLE;
                        this.traveling = null;
                }
                else if (++this.waitTicks > 60)
                {
                        Hud.actionBar(player, Component.translatable("jallarex.msg.transfer_no_target"));
                        cancel();
                }
        }

        void cancel()
        {
                // Also ends aiming. arrivalSent and waitTicks are left for the next start to
                // reset.
                this.stage = Stage.IDLE;
                this.traveling = null;
        }

        private static boolean serverHasMod()
        {
                return JallaRexNetwork.serverHasMod();
        }
}
