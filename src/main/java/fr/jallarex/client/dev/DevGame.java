package fr.jallarex.client.dev;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.sdl.SDLVideo;

/**
 * Acting on the running game, reading from it, or taking a picture of it: the things the auto-test
 * steps do and check, gathered in one place.
 */
final class DevGame {

    private DevGame() {
    }

    /**
     * Runs a server command as if typed in chat ("/..." without the slash).
     * @param mc the client
     * @param command the command, without the leading slash
     */
    static void command(Minecraft mc, String command) {
        // Needs a connected world, since the command goes out through the current connection.
        mc.getConnection().sendCommand(command);
    }

    /**
     * Sets a vanilla gamerule by its old name (the renamed ones are translated to their current
     * name), through the same command a player would type.
     * @param mc the client
     * @param rule the gamerule, by its old name
     * @param value the value to set
     */
    static void gameRule(Minecraft mc, String rule, boolean value) {
        // Only these three old names are translated; any other name goes through unchanged, and
        // the boolean is written as "true" or "false".
        command(mc, "gamerule " + (switch (rule) {
            case "naturalRegeneration" -> "natural_health_regeneration";
            case "doMobSpawning" -> "spawn_mobs";
            case "doDaylightCycle" -> "advance_time";
            default -> rule;
        }) + " " + value);
    }

    /**
     * Shows or hides the HUD (F1), only when it needs changing.
     * @param mc the client
     * @param hidden whether the HUD should be hidden
     */
    static void hideGui(Minecraft mc, boolean hidden) {
        // Toggle flips the state, so checking first makes repeated calls with the same value leave
        // the HUD as asked.
        if (mc.gui.hud.isHidden() != hidden)
            mc.gui.hud.toggle();
    }

    /**
     * The screen currently on top of the game, whatever it is.
     * @param mc the client
     * @return the current screen, or {@code null} while playing
     */
    @Nullable static Screen screen(Minecraft mc) {
        return mc.gui.screen();
    }

    /**
     * Clicks the given screen with mouse button 1 at the given position, as a press followed by a
     * release, and logs whether anything took the click.
     * @param screen the screen to click on
     * @param x the click x position
     * @param y the click y position
     */
    static void click(Screen screen, double x, double y) {
        MouseButtonEvent click = new MouseButtonEvent(x, y, new MouseButtonInfo(1, 0));
        // The release is sent even when nothing took the press, so no widget stays held between
        // steps.
        boolean taken = screen.mouseClicked(click, false);
        screen.mouseReleased(click);
        // Locale.ROOT keeps the logged coordinates in the same form on any system locale.
        DevAutoTest.log(String.format(Locale.ROOT, "click at %.0f, %.0f on %s: %s",
                x, y, screen.getClass().getSimpleName(), taken ? "taken" : "not taken"));
    }

    /**
     * Saves a screenshot of the current frame.
     * @param mc the client
     * @param name the file name
     */
    static void shot(Minecraft mc, String name) {
        // The callback drops the message the grab reports, so nothing is shown in game.
        Screenshot.grab(mc.gameDirectory, name, mc.gameRenderer.mainRenderTarget(), 1, component -> {});
    }

    /**
     * Resizes the window.
     * @param mc the client
     * @param width the new width in pixels
     * @param height the new height in pixels
     */
    static void resizeWindow(Minecraft mc, int width, int height) {
        SDLVideo.SDL_SetWindowSize(mc.getWindow().handle(), width, height);
    }

    /**
     * Where the camera is this frame.
     * @param mc the client
     * @return the camera position
     */
    static Vec3 cameraPosition(Minecraft mc) {
        return mc.gameRenderer.mainCamera().position();
    }
}
