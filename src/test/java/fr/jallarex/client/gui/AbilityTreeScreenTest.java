/*
 * Walks the admin's ability editor through the real pause screen: the button appears only in a
 * full pause menu for the world's owner, a toggle plus Apply sends one EditAbilityRulesPayload
 * that the server saves and echoes back, and a toggle plus Cancel sends nothing. Widgets are found
 * by their exact label text and clicked at their centre through the mouse handler, so the checks
 * follow what a player sees.
 */
package fr.jallarex.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;

import fr.jallarex.ability.Ability;
import fr.jallarex.client.ability.ClientAbilities;
import fr.jallarex.network.EditAbilityRulesPayload;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.StandInGame;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J35: the admin's pause-screen button, the editor's toggles, Apply and Cancel. */
class AbilityTreeScreenTest {

    @Test
    void anAdminTogglesAndAppliesCancelSendsNothingOthersGetNoButton(@TempDir Path dir) throws Exception {
        StandInGame game = StandInGame.start(dir);
        Minecraft mc = game.minecraft;
        // The file the server writes the rules into when Apply reaches it.
        Path saved = dir.resolve("saves/Test/jallarex-abilities.json");
        game.tick(2);
        // PauseScreen(false) is the pause without menu, which must have no admin button.
        mc.gui.setScreen(new PauseScreen(false));
        assertNull(widget(mc.gui.screen(), text("jallarex.screen.abilities.button")), "no button in the menu-less pause");

        // Apply: the climb turned off reaches the server, which saves it.
        openEditor(game);
        // Nodes read ✔ or ✖ before their name; clicking the ✔ climb node flips it to ✖.
        click(mc, "\u2714 " + text(Ability.CLIMB.nameKey()));
        assertTrue(widget(mc.gui.screen(), "\u2716 " + text(Ability.CLIMB.nameKey())) != null, "the node shows off");
        click(mc, text("jallarex.screen.abilities.apply"));
        assertInstanceOf(PauseScreen.class, mc.gui.screen(), "back to the pause screen");
        game.tick(2);
        // Two ticks let the server's reply update the client's rules.
        assertFalse(ClientAbilities.rules().contains(Ability.CLIMB), "the server sent the new rules back");
        assertTrue(Files.readString(saved).contains("climb"));

        // Cancel: the squeeze toggled, nothing sent.
        int sent = game.sent.size();
        openEditor(game);
        click(mc, "\u2714 " + text(Ability.SQUEEZE.nameKey()));
        // Matched against the raw string gui.cancel, not through text().
        click(mc, "gui.cancel");
        assertInstanceOf(PauseScreen.class, mc.gui.screen());
        game.tick(2);
        assertEquals(sent, game.sent.size(), "cancel sends nothing");
        assertTrue(ClientAbilities.rules().contains(Ability.SQUEEZE));
        // Over the whole test only Apply sent rules, once.
        assertEquals(1, game.sent.stream().filter(p -> p instanceof EditAbilityRulesPayload).count());

        // No longer the owner of the world: no admin, no button.
        mc.keyboardHandler.press(InputConstants.KEY_ESCAPE);
        game.server.setSingleplayerOwner(null);
        game.tick(10);
        mc.keyboardHandler.press(InputConstants.KEY_ESCAPE);
        assertNull(widget(assertInstanceOf(PauseScreen.class, mc.gui.screen()), text("jallarex.screen.abilities.button")));
    }

    /** Escape pauses the game; the admin button opens the editor. */
    private static void openEditor(StandInGame game) {
        Minecraft mc = game.minecraft;
        // Escape first closes an open screen, so the second press always opens the pause menu.
        if (mc.gui.screen() != null) mc.keyboardHandler.press(InputConstants.KEY_ESCAPE);
        mc.keyboardHandler.press(InputConstants.KEY_ESCAPE);
        click(mc, text("jallarex.screen.abilities.button"));
        assertInstanceOf(AbilityTreeScreen.class, mc.gui.screen());
    }

    private static String text(String key) {
        return Component.translatable(key).getString();
    }

    private static AbstractWidget widget(Screen screen, String label) {
        // The first child whose label matches exactly, or null when none does.
        return screen.children().stream().filter(w -> w.getMessage().getString().equals(label)).findFirst().orElse(null);
    }

    private static void click(Minecraft mc, String label) {
        AbstractWidget widget = widget(mc.gui.screen(), label);
        mc.mouseHandler.click(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0, 1);
    }
}
