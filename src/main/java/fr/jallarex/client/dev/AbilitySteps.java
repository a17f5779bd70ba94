/*
 * Drives the abilities screen through a fixed run of test steps, each with its tick count, where
 * one step's action is checked by a later step. The first step asks for the admin button in a new
 * pause menu and opens the tree. Later steps check its layout folded, unfolded and in a short
 * window, then restore the size and folds. The last steps send cube-off rules, check the server's
 * reply and the admin exemption, and restore every ability. The window size is kept in static
 * fields between the step that shrinks it and the step that restores it.
 */
package fr.jallarex.client.dev;

import fr.jallarex.ability.Ability;
import fr.jallarex.ability.AbilitySet;
import fr.jallarex.client.ability.ClientAbilities;
import fr.jallarex.client.gui.AbilityTreeScreen;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.network.chat.Component;

/** Opening the abilities tree from the pause menu: its layout whatever its folding and the window size, and the rules saved by the server. */
final class AbilitySteps {

    private AbilitySteps() {
    }

    /**
     * Window size in pixels, saved before the shrink to 760 x 330 and used to restore it one step
     * later.
     */
    private static int windowWidth, windowHeight;

    private static AbilityTreeScreen tree(Minecraft minecraft) {
        return (AbilityTreeScreen) DevGame.screen(minecraft);
    }

    /** Fails when two tree buttons overlap, or when a button leaves the screen room above the last action row. */
    private static void checkLayout(Minecraft minecraft, String when) {
        // When another screen is open there are no tree widgets to read, so the method fails and
        // returns.
        if (!(DevGame.screen(minecraft) instanceof AbilityTreeScreen screen)) {
            DevAutoTest.fail("the abilities screen is not open (" + when + ")");
            return;
        }
        // Each button counts once if it leaves the room and once for each other button it
        // overlaps, so one button can add several problems.
        List<Button> widgets = screen.treeWidgets();
        int problems = 0;
        for (int i = 0; i < widgets.size(); i++) {
            Button a = widgets.get(i);
            // The bottom 28 pixels are kept for the last action row, so a button ending at height
            // - 27 or lower counts.
            if (a.getX() < 0 || a.getX() + a.getWidth() > screen.width
                    || a.getY() + a.getHeight() > screen.height - 28) problems++;
            for (int j = i + 1; j < widgets.size(); j++) {
                Button b = widgets.get(j);
                // Strict comparisons make buttons that only touch not overlap: a at x 0 width 20
                // and b at x 20 fail 20 < 20.
                if (a.getX() < b.getX() + b.getWidth() && b.getX() < a.getX() + a.getWidth()
                        && a.getY() < b.getY() + b.getHeight() && b.getY() < a.getY() + a.getHeight()) problems++;
            }
        }
        DevAutoTest.log("abilities tree, " + when + ": " + widgets.size() + " buttons on a " + screen.width + " x "
                + screen.height + " screen, " + problems + " out of place");
        if (problems > 0) DevAutoTest.fail("abilities tree, " + when + ": buttons overlap or leave the room");
    }

    static List<DevAutoTest.Step> steps(Minecraft minecraft) {
        return List.of(
                new DevAutoTest.Step("abilities pause button", 20, () -> {
                    // The admin button shows only for an admin in game, so without this flag the
                    // search below is bound to fail.
                    if (!ClientAbilities.admin()) DevAutoTest.fail("the server did not say the owner is an admin");
                    PauseScreen pause = new PauseScreen(true);
                    minecraft.gui.setScreen(pause);
                    // The label is compared as a translated string, so the match works in any game
                    // language.
                    String label = Component.translatable("jallarex.screen.abilities.button").getString();
                    boolean found = pause.children().stream().anyMatch(child -> child instanceof Button button
                            && button.getMessage().getString().equals(label));
                    if (!found) DevAutoTest.fail("no Skin Deep button in the pause menu");
                    // The pause menu is passed as the tree's parent screen.
                    minecraft.gui.setScreen(new AbilityTreeScreen(pause));
                }),
                new DevAutoTest.Step("abilities tree", 10, () -> {
                    DevAutoTest.shot(minecraft, "90-abilities-tree");
                    checkLayout(minecraft, "folded");
                    // Unfolding here lets the next step check the largest layout.
                    tree(minecraft).expandAll();
                }),
                new DevAutoTest.Step("abilities tree unfolded", 10, () -> {
                    DevAutoTest.shot(minecraft, "90b-abilities-tree-unfolded");
                    checkLayout(minecraft, "unfolded");
                    windowWidth = minecraft.getWindow().getWidth();
                    windowHeight = minecraft.getWindow().getHeight();
                    // The next step checks the layout in this short window before the size is
                    // restored.
                    DevGame.resizeWindow(minecraft, 760, 330);
                }),
                new DevAutoTest.Step("abilities tree in a short window", 10, () -> {
                    DevAutoTest.shot(minecraft, "90c-abilities-tree-short");
                    checkLayout(minecraft, "unfolded, short window");
                    DevGame.resizeWindow(minecraft, windowWidth, windowHeight);
                    // Folds are reset so later runs open the tree folded again.
                    AbilityTreeScreen.resetFolds();
                }),
                new DevAutoTest.Step("abilities tree closed", 10, () -> {
                    // The rules go out with the skill tree off. The next step waits 20 ticks for
                    // the server to send them back.
                    ClientAbilities.sendRules(AbilitySet.ALL
                        .with(Ability.CUBE, false), false); // cube off
                    minecraft.gui.setScreen(null);
                }),
                new DevAutoTest.Step("abilities rules sent", 20, () -> {
                    if (ClientAbilities.rules().contains(Ability.CUBE))
                        DevAutoTest.fail("the server did not send back the rules with the cube off");
                    // The player's own synced set must still hold the cube because admins are
                    // exempt from the rules.
                    if (!ClientAbilities.of(minecraft.player).contains(Ability.CUBE))
                        DevAutoTest.fail("the owner lost the cube: admins are exempt");
                    // The last step checks that the server sent back every ability.
                    ClientAbilities.sendRules(AbilitySet.ALL, false); // restored
                }),
                new DevAutoTest.Step("abilities rules restored", 2, () -> {
                    if (!ClientAbilities.rules().equals(AbilitySet.ALL))
                        DevAutoTest.fail("the rules were not restored");
                    DevAutoTest.log("abilities: OK");
                })
        );
    }
}
