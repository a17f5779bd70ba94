/*
 * Opens the wardrobe from the inventory's FormsButton and checks its cards: the swarm and each
 * learned form are listed, typing filters them, hovering shows a card's power, a card stays locked
 * until mob forms are bought, and picking one closes the screen and leaves the form pending in
 * LocalPower. Card positions come from the screen's test hooks and are read again after a window
 * resize, since the layout is rebuilt.
 */
package fr.jallarex.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.jallarex.client.power.LocalPower;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityTypes;
import net.neoforged.fml.loading.StandInGame;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J34: the wardrobe lists the swarm and the learned forms, searches them, and puts one on. */
class FormsScreenTest {
    /**
     * Sent through the keyboard handler to delete the last typed character.
     */
    private static final int KEY_BACKSPACE = 42;

    @Test
    void searchKeepsTheMatchesALockedCardIsRefusedALearnedOneIsAskedFor(@TempDir Path dir) throws Exception {
        StandInGame game = StandInGame.start(dir);
        Minecraft mc = game.minecraft;
        // Tree on and only the swarm granted, so mob forms stay locked while creeper and blaze are
        // learned.
        game.command("jallarex skilltree true");
        game.command("jallarex skills @s grant swarm");
        game.command("jallarex forms @s learn creeper");
        game.command("jallarex forms @s learn blaze");
        game.tick(2);

        mc.keyboardHandler.press(mc.options.keyInventory.getKey().getValue());
        game.tick();
        InventoryScreen inventory = assertInstanceOf(InventoryScreen.class, mc.gui.screen());
        FormsButton button = inventory.children().stream().filter(w -> w instanceof FormsButton)
                .map(w -> (FormsButton) w).findFirst().orElseThrow();
        mc.mouseHandler.click(button.getX() + 5, button.getY() + 5, 1);
        FormsScreen forms = assertInstanceOf(FormsScreen.class, mc.gui.screen());
        // The empty string is the swarm's card, listed first, then blaze and creeper.
        assertEquals(List.of("", "minecraft:blaze", "minecraft:creeper"), forms.formsForTest(), "the swarm, then the forms");

        // Typing creex and deleting one character leaves cree, which only creeper matches.
        mc.keyboardHandler.type("creex");
        mc.keyboardHandler.press(KEY_BACKSPACE);
        assertEquals(List.of("minecraft:creeper"), forms.formsForTest(), "the search keeps the match");
        int[] creeper = forms.cardCenterForTest("minecraft:creeper");
        mc.mouseHandler.moveTo(creeper[0], creeper[1]);
        // One tick after moving the mouse renders a frame whose texts hold the hovered card's box.
        game.tick();
        assertTrue(mc.gui.lastFrame.texts.stream().anyMatch(t -> t.text().equals("Power: Explode")), "the card box names its power");

        // Mob forms are not bought yet: the card is locked.
        mc.mouseHandler.click(creeper[0], creeper[1], 1);
        assertTrue(mc.getSoundManager().played.stream().anyMatch(s -> s.sound() == SoundEvents.NOTE_BLOCK_BASS.value()), "it shakes");
        assertEquals(forms, mc.gui.screen());
        assertNull(LocalPower.pendingForm());

        game.command("jallarex skills @s grant mob");
        game.tick(2);
        // A smaller window lays the wardrobe out again, the search kept.
        mc.resizeWindow(640, 480);
        creeper = forms.cardCenterForTest("minecraft:creeper");
        mc.mouseHandler.click(creeper[0], creeper[1], 1);
        assertNull(mc.gui.screen(), "picking closes the wardrobe");
        assertEquals(EntityTypes.CREEPER, LocalPower.pendingForm(), "and asks for the form");
    }
}
