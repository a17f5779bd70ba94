/*
 * Follows the inventory's skill tree button and the tree screen it opens: no button while the tree
 * is off or the player is creative, a press on a locked or too dear node plays a bass note and
 * buys nothing, and holding a buyable node charges, then sends one BuySkillPayload that the server
 * applies, saves and syncs back. Sounds, drawn texts and sent payloads are counted before and
 * after each action to tell what each press did.
 */
package fr.jallarex.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;

import fr.jallarex.ability.Ability;
import fr.jallarex.client.ability.ClientAbilities;
import fr.jallarex.network.BuySkillPayload;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.GameType;
import net.neoforged.fml.loading.StandInGame;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J33: the inventory's skill tree button, hold to buy, and the nodes that say no. */
class SkillTreeScreenTest {

    @Test
    void holdOnABuyableNodeBuysItAndLockedOrDearNodesShake(@TempDir Path dir) throws Exception {
        StandInGame game = StandInGame.start(dir);
        Minecraft mc = game.minecraft;
        game.command("jallarex skilltree false");
        game.tick(2);
        // With the tree off, no button is added.
        assertEquals(null, skillButton(openInventory(game)), "no tree, no button");

        game.command("jallarex skilltree true");
        // The client's instabuild is set by hand so both sides see creative at once.
        game.serverPlayer.setGameMode(GameType.CREATIVE);
        game.player.getAbilities().instabuild = true;
        game.tick(2);
        assertEquals(null, skillButton(openInventory(game)), "no button in creative");

        game.serverPlayer.setGameMode(GameType.SURVIVAL);
        game.player.getAbilities().instabuild = false;
        // Three levels, as /xp would give on both sides: the swarm costs 3.
        game.serverPlayer.experienceLevel = 3;
        game.player.experienceLevel = 3;
        game.tick(2);
        AbstractWidget button = skillButton(openInventory(game));
        game.tick();
        assertTrue(texts(mc).contains("Skills"), "the button reads its English label");
        mc.mouseHandler.click(button.getX() + 5, button.getY() + 5, 1);
        SkillTreeScreen tree = assertInstanceOf(SkillTreeScreen.class, mc.gui.screen());

        // The cube hangs from the swarm, not owned yet: locked.
        int bass = bass(mc);
        press(game, tree, Ability.CUBE);
        assertEquals(bass + 1, bass(mc), "the locked node shakes");
        // A negative progress means the locked press charged nothing.
        assertTrue(tree.holdProgress() < 0);

        // Holding the swarm charges for about 1.1 s of frames, then buys it.
        hover(mc, tree, Ability.SWARM);
        mc.mouseHandler.press(1);
        // After 10 ticks the charge is only part way.
        game.tick(10);
        assertTrue(tree.holdProgress() > 0 && tree.holdProgress() < 1, "charging, not bought yet");
        // Up to 40 more ticks, stopping as soon as the client's sync shows the swarm owned, so the
        // test does not hang on the exact charge time.
        for (int i = 0; i < 40 && !ClientAbilities.owned().contains(Ability.SWARM); i++) game.tick();
        mc.mouseHandler.release(1);
        assertTrue(ClientAbilities.owned().contains(Ability.SWARM), "the server's sync says owned");
        assertEquals(0, game.serverPlayer.experienceLevel, "the server took the levels");
        assertEquals(0, game.player.experienceLevel, "and told the client");
        // The server saved the purchase into the world's skills file.
        assertTrue(Files.readString(dir.resolve("saves/Test/jallarex-skills.json")).contains("swarm"));
        game.tick();
        assertTrue(texts(mc).contains(Component.translatable("jallarex.skills.owned").getString()),
                "the hovered node reads owned");

        // The cube now costs 4 levels, more than the player has.
        press(game, tree, Ability.CUBE);
        assertEquals(bass + 2, bass(mc), "the node too dear shakes");
        assertEquals(1, game.sent.stream().filter(p -> p instanceof BuySkillPayload).count(), "only the swarm was sent");
        assertEquals(0, game.serverPlayer.experienceLevel);
    }

    /** The inventory key opens the inventory, after escape closed what was open. */
    private static InventoryScreen openInventory(StandInGame game) {
        // Escape closes any open screen first, so the inventory key opens a fresh inventory.
        if (game.minecraft.gui.screen() != null) game.minecraft.keyboardHandler.press(InputConstants.KEY_ESCAPE);
        game.minecraft.keyboardHandler.press(game.minecraft.options.keyInventory.getKey().getValue());
        game.tick();
        return assertInstanceOf(InventoryScreen.class, game.minecraft.gui.screen());
    }

    private static AbstractWidget skillButton(InventoryScreen inventory) {
        return inventory.children().stream().filter(w -> w instanceof SkillTreeButton).findFirst().orElse(null);
    }

    private static void hover(Minecraft mc, SkillTreeScreen tree, Ability skill) {
        int[] at = tree.layoutForTest().get(skill);
        // Offset 11 from the node's layout corner so the pointer lands inside the node.
        mc.mouseHandler.moveTo(at[0] + 11, at[1] + 11);
    }

    private static void press(StandInGame game, SkillTreeScreen tree, Ability skill) {
        hover(game.minecraft, tree, skill);
        game.minecraft.mouseHandler.press(1);
        // Three ticks of holding is too short to buy; the node only gets the press.
        game.tick(3);
        game.minecraft.mouseHandler.release(1);
        game.tick(2);
    }

    private static int bass(Minecraft mc) {
        // Counts every bass note played since the game began.
        return (int) mc.getSoundManager().played.stream()
                .filter(s -> s.sound() == SoundEvents.NOTE_BLOCK_BASS.value()).count();
    }

    private static java.util.List<String> texts(Minecraft mc) {
        return mc.gui.lastFrame.texts.stream().map(t -> t.text()).toList();
    }
}
