package fr.jallarex.power;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Per-block authorization for what the held powers change in the world. The cheap whole-player
 * checks run in code; the {@link LoaderEvents loader events} ask the loader's own permission events,
 * so protection mods get their say.
 */
public final class BuildGuard {
    /** The loader-event half of the checks. A loader registers its implementation here; without one,
     *  every event allows. */
    public interface LoaderEvents {
        /** May {@code player} break this block? */
        boolean mayBreak(ServerPlayer player, BlockPos pos, BlockState state);

        /** May the block {@code player} just placed at {@code pos} stay? */
        boolean placed(ServerPlayer player, BlockPos pos, BlockState state);
    }

    /**
     * Allows everything until a loader registers its own events.
     */
    private static LoaderEvents events = new LoaderEvents() {
        @Override
        public boolean mayBreak(ServerPlayer player, BlockPos pos, BlockState state) {
            return true;
        }

        @Override
        public boolean placed(ServerPlayer player, BlockPos pos, BlockState state) {
            return true;
        }
    };

    private BuildGuard() {}

    /** Registered by the loader's platform module. */
    public static void setLoaderEvents(LoaderEvents events) {
        // A later call replaces the earlier events.
        BuildGuard.events = events;
    }

    public static boolean mayAct(ServerPlayer player, BlockPos pos) {
        // Refuses spectators and players without build rights, then applies the level's own
        // interaction check for that position.
        return !player.isSpectator()
                && player.mayBuild()
                && player.level().mayInteract(player, pos);
    }

    public static boolean mayTake(ServerPlayer player, BlockPos pos, BlockState state) {
        // The loader event is posted only when the cheaper checks pass.
        return mayAct(player, pos) && events.mayBreak(player, pos, state);
    }

    /** Whether {@code player} may put a block at {@code pos}; the loader is asked afterwards through
     *  {@link #keepPlaced}. */
    public static boolean mayPut(ServerPlayer player, BlockPos pos) {
        // No loader event before placing; the loader decides afterwards, and a refusal means the
        // block is removed again.
        return mayAct(player, pos);
    }

    /** Whether the block now standing at {@code pos} after a put may stay, per the loader's events. */
    public static boolean keepPlaced(ServerPlayer player, BlockPos pos, BlockState state) {
        return events.placed(player, pos, state);
    }
}
