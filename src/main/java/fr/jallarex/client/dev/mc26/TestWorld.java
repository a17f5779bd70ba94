/*
 * Opens a fresh world in one call, with creative mode and peaceful difficulty fixed here, so only
 * the name changes between calls.
 */
package fr.jallarex.client.dev.mc26;

import net.minecraft.client.Minecraft;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameType;

/**
 * Opens the dev auto-test's world: a new single-player world, flat so the steps find open ground,
 * creative, peaceful so no mob walks into a step, and with cheats so the steps' commands run.
 */
public final class TestWorld {

    private TestWorld() {}

    /**
     * Creates and enters a new world under the given name.
     * @param mc the client
     * @param name the world name, also its folder name
     */
    public static void create(Minecraft mc, String name) {
        // The name is passed as given, so the caller decides which world folder is used.
        mc.createFreshLevel(name, GameType.CREATIVE, Difficulty.PEACEFUL, true, true);
    }
}
