/*
 * Connects the mod to the NeoForge loader. The constructor queues payload registration on the mod
 * bus and adds game-bus listeners that forward tracking, logout, damage and command registration
 * to ServerEvents. It hands over block-permission checks backed by NeoForge's break and place
 * events. It starts the client half only on a client install.
 */
package fr.jallarex.platform.neoforge;

import fr.jallarex.power.BuildGuard;
import fr.jallarex.power.FallCushion;
import fr.jallarex.power.MobActions;
import fr.jallarex.server.ServerEvents;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

/**
 * Common-side wiring: networking registration, the {@link fr.jallarex.server.ServerEvents} seam, the
 * damage cap of {@link FallCushion} and {@link MobActions}, the server commands, and (client only)
 * {@link NeoForgeClient}.
 */
@Mod("jallarex")
public final class JallaRexNeoForge {

    public JallaRexNeoForge(IEventBus modBus) {
        modBus.addListener(NeoForgeNetwork::register);
        IEventBus game = NeoForge.EVENT_BUS;
        game.addListener(JallaRexNeoForge::onStartTracking);
        game.addListener(JallaRexNeoForge::onLoggedOut);
        game.addListener(JallaRexNeoForge::onDamage);
        game.addListener((RegisterCommandsEvent event) -> ServerEvents.registerCommands(event.getDispatcher()));
        ServerEvents.setBuildEvents(new BuildGuard.LoaderEvents() {
            @Override
            public boolean mayBreak(ServerPlayer player, BlockPos pos, BlockState state) {
                // Posts a BreakBlockEvent for the block the power would take. If any listener,
                // such as a protection mod, cancels it, the break is refused.
                return !NeoForge.EVENT_BUS.post(new BreakBlockEvent(player.level(), pos, state,
                        player)).isCanceled();
            }

            @Override
            public boolean placed(ServerPlayer player, BlockPos pos, BlockState state) {
                // EventHooks.onBlockPlace returns true when the place event was cancelled, hence
                // the negation. The snapshot is taken at pos, where the block is already set, and
                // Direction.UP is passed as the face it was placed against.
                return !EventHooks.onBlockPlace(player, BlockSnapshot.create(
                        player.level().dimension(), player.level(), pos), Direction.UP);
            }
        });
        // Only a client install loads NeoForgeClient, so a dedicated server never touches the
        // client-only classes it references.
        if (FMLEnvironment.getDist() == Dist.CLIENT) {
            NeoForgeClient.init(modBus);
        }
    }

    private static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer watcher) {
            ServerEvents.onStartTracking(watcher, event.getTarget());
        }
    }

    private static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ServerEvents.onLoggedOut(player);
        }
    }

    /**
     * Applies the mob-action damage guard, then caps fall and explosion damage for cushioned players
     * so it never takes them below 1 HP.
     */
    private static void onDamage(LivingDamageEvent.Pre event) {
        // The mob-action guard runs first and the cap works on its result. For example, a
        // cushioned player with 6 health, no absorption and a 10-point fall ends up taking min(10,
        // 6 + 0 - 1) = 5.
        float capped = FallCushion.capDamage(event.getEntity(), event.getSource(),
                MobActions.guardDamage(event.getEntity(), event.getNewDamage()));
        // The new damage is written only when the chain changed it, so unchanged hits leave the
        // event alone.
        if (capped != event.getNewDamage()) {
            event.setNewDamage(capped);
        }
    }
}
