package fr.jallarex.client.disguise;

import fr.jallarex.client.swarm.Swarm;
import fr.jallarex.network.Disguise;
import fr.jallarex.power.FluidSpread;

import it.unimi.dsi.fastutil.ints.IntArrays;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;

/**
 * A fluid disguise: the predicted spread's surface cut into tiles and laid over the swarm.
 */
public final class FluidPuddle {
    /** The finest tile grid per block. */
    private static final int MAX_GRID = 16;

    public final DisguiseShape shape;
    public final FluidSurface surface;

    private FluidPuddle(DisguiseShape shape, FluidSurface surface) {
        this.shape = shape;
        this.surface = surface;
    }

    public static FluidPuddle of(Swarm swarm, Disguise disguise, ClientLevel level) {
        List<FluidSpread.Cell> cells = FluidSpread.predict(level, disguise.pos(), FluidSpread.Rules.water());
        FluidSurface surface = FluidSurface.capture(level, disguise.pos(), cells);
        FluidSkin tiles = FluidSkin.of(surface, grid(surface));
        // Reveal tiles in flow order: spread step first, then distance from the origin.
        int count = tiles.skin.count;
        int[] order = new int[count];
        int[] step = new int[count];
        // tiles.cellOf indexes into the same cells list passed to capture.
        for (int i = 0; i < count; i++) { order[i] = i; step[i] = cells.get(tiles.cellOf[i]).step(); }
        // order holds tile indices, sorted by spread step then reach, and becomes the reveal path.
        IntArrays.quickSort(order, (a, b) -> step[a] != step[b] ? Integer.compare(step[a], step[b])
                : Float.compare(tiles.reach[a], tiles.reach[b]));
        return new FluidPuddle(DisguiseShape.forSpread(swarm, tiles.skin, order), surface);
    }

    /** The finest grid whose tile count stays within 32000. */
    private static int grid(FluidSurface surface) {
        // Steps down one at a time and stops at 1 even if the count still exceeds 32000.
        int grid = MAX_GRID;
        while (grid > 1 && FluidSkin.count(surface, grid) > 32000) grid--;
        return grid;
    }

}
