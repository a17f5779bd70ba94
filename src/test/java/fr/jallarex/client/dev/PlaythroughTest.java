/*
 * Runs the dev autotest playthrough from the title screen to its end in one test, then checks the
 * world it created, the commands it sent and that it stopped the game itself. System.err is
 * captured during the run, so the log can be searched afterwards and its tail shown when an assert
 * fails.
 */
package fr.jallarex.client.dev;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.jallarex.server.AbilityRules;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameType;
import net.neoforged.fml.loading.StandInGame;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J37: with -Djallarex.autotest=true the dev playthrough starts from the title screen and runs to its end. */
class PlaythroughTest {

    @Test
    void playthroughCreatesItsWorldPlaysItsStepsAndStopsTheGame(@TempDir Path dir) throws Exception {
        // Set before the title screen starts, and not cleared afterwards, so it stays set for the
        // rest of the JVM.
        System.setProperty("jallarex.autotest", "true");
        // The run's lines go to the log (slf4j-simple writes to System.err): kept to be read, not printed.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush writes each line into the buffer as it is printed.
        System.setErr(new PrintStream(log, true));
        StandInGame game;
        int ticks;
        try {
            game = StandInGame.title(dir);
            assertInstanceOf(TitleScreen.class, game.minecraft.gui.screen());
            // 100_000 is only a cap; run returns how many ticks actually ran.
            ticks = game.run(100_000);
        } finally {
            // Restored in finally, so a run that throws does not leave stderr redirected.
            System.setErr(err);
        }
        String out = log.toString();
        // The last 3000 characters of the log, used as the failure message.
        String end = out.substring(Math.max(0, out.length() - 3000));

        // TestWorld.create opened a flat, creative, peaceful world with cheats, and the player joined it.
        Minecraft.FreshLevel world = game.minecraft.requestedLevel();
        assertTrue(world.levelName().startsWith("jallarex-autotest-"), world.levelName());
        // The whole record is compared; the name is taken from the actual one because only its
        // prefix is fixed.
        assertEquals(new Minecraft.FreshLevel(world.levelName(), GameType.CREATIVE, Difficulty.PEACEFUL, true, true), world);
        assertEquals(GameType.CREATIVE, game.serverPlayer.gameMode());
        assertTrue(game.player.isCreative());

        // Its commands crossed the connection: the mod's ran, a vanilla one the stand-in lacks was answered unknown.
        assertTrue(out.contains("/gamemode survival: Unknown or incomplete command"), "vanilla command answered unknown");
        assertFalse(AbilityRules.INSTANCE.skillTree(game.server), "the last /jallarex skilltree false ran");

        // The steps ran to the end, which logged the result and stopped the game loop.
        assertTrue(out.contains("[AUTOTEST] step \"end\""), end);
        assertTrue(out.contains("[AUTOTEST] RESULT: "), end);
        assertFalse(game.minecraft.isRunning());
        // Fewer ticks than the cap shows the playthrough stopped the game loop itself.
        assertTrue(ticks < 100_000, "stopped by the run, not by the cap");
    }
}
