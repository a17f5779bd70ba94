/*
 * Runs the skill tree test in order: it resets to survival with no skills and no levels, turns the
 * tree on, and checks that nothing is usable. It then opens the tree from the inventory button and
 * tries to hold a skill with no levels. With levels added it buys the swarm and then the cube by
 * holding, checks how costs change, and checks that the server refuses a skill whose requirement
 * is missing. It checks the card layout of each branch tab, then that creative mode ignores the
 * tree, and restores the starting state. Steps pass data through static fields and through the
 * open SkillTreeScreen, which each step fetches again with tree(mc).
 */
package fr.jallarex.client.dev;

import fr.jallarex.ability.Ability;
import fr.jallarex.ability.SkillTree;
import fr.jallarex.ability.SkillTree.Branch;
import fr.jallarex.client.ability.ClientAbilities;
import fr.jallarex.client.gui.SkillTreeButton;
import fr.jallarex.client.gui.SkillTreeScreen;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;

/** The skill tree test steps: buying and locking. */
final class SkillSteps {
    private SkillSteps() {}

    /**
     * Game mode saved by the first step, so the creative step can restore it at the end.
     */
    private static boolean wasCreative;

    /**
     * Returns the open tree screen. If another screen is open it reports a failure and returns
     * null, and callers then return early.
     */
    private static SkillTreeScreen tree(Minecraft mc) {
        if (DevGame.screen(mc) instanceof SkillTreeScreen tree) return tree;
        DevAutoTest.fail("the skill tree screen is not open");
        return null;
    }

    /**
     * Cards of a branch stay in their area, without overlapping, and every
     * skill of the branch has a card.
     */
    private static void checkLayout(SkillTreeScreen tree, Branch tab) {
        // Each card is an int array starting with x and y; the area is x, y, width and height, and
        // cards are 22 wide and high.
        java.util.Map<Ability, int[]> layout = tree.layoutForTest();
        int[] area = tree.areaForTest();
        int problems = 0;
        // Copied to a list so each pair of cards can be visited once by index.
        java.util.List<int[]> boxes = java.util.List.copyOf(layout.values());
        for (int i = 0; i < boxes.size(); i++) {
            int[] card = boxes.get(i);
            // One problem for each card that crosses any edge of the area. For example, with an
            // area from x 10 and width 100, a card at x 90 ends at 112 and is counted.
            if (card[0] < area[0] || card[1] < area[1]
                    || card[0] + 22 > area[0] + area[2]
                    || card[1] + 22 > area[1] + area[3]) problems++;
            for (int j = i + 1; j < boxes.size(); j++) {
                int[] other = boxes.get(j);
                // Two cards whose origins are less than 24 apart on both axes are closer than a 2
                // gap between 22-wide cards. Each such pair counts once.
                if (Math.abs(card[0] - other[0]) < 24
                        && Math.abs(card[1] - other[1]) < 24) problems++;
            }
        }
        // Any skill of the branch without a card adds a single problem, however many are missing.
        if (!layout.keySet().containsAll(tab.skills())) problems++;
        DevAutoTest.log("skill tree, " + tab + ": " + layout.size() + " skills in a " + area[2]
                + " x " + area[3] + " area, " + problems + " out of place");
        if (problems > 0) DevAutoTest.fail("skill tree, " + tab + ": skills overlap, leave the area or are missing");
    }

    /** The player's levels before a purchase. */
    private static int levelBefore;

    /**
     * Experience level, the currency skill purchases take.
     */
    private static int level(Minecraft mc) {
        return mc.player.experienceLevel;
    }

    static java.util.List<DevAutoTest.Step> steps(Minecraft mc) {
        return java.util.List.of(
                // survival, the tree on, no skills and no levels
                new DevAutoTest.Step("skill tree on", 20, () -> {
                    // Saves the game mode before switching to survival, where the tree applies.
                    wasCreative = mc.player.isCreative();
                    DevGame.command(mc, "jallarex skills @s revoke all");
                    DevGame.command(mc, "experience set @s 0 levels");
                    DevGame.command(mc, "gamemode survival");
                    DevGame.command(mc, "jallarex skilltree true");
                }),
                // with the tree on and no skills, nothing is usable
                new DevAutoTest.Step("skill tree locks everything", 10, () -> {
                    // In survival with the tree on and no skills, even the swarm must be locked
                    // and nothing may be owned.
                    if (!ClientAbilities.skillTreeApplies(mc.player))
                        DevAutoTest.fail("the skill tree does not apply in survival");
                    if (ClientAbilities.of(mc.player).usable(Ability.SWARM))
                        DevAutoTest.fail("the swarm is usable without its skill");
                    if (!ClientAbilities.owned().isEmpty())
                        DevAutoTest.fail("skills owned after revoke all: " + ClientAbilities.owned());
                    // Opens the inventory so the next step can find the tree button among its
                    // children.
                    mc.gui.setScreen(new InventoryScreen(mc.player));
                }),
                // the inventory's skill tree button
                new DevAutoTest.Step("skill tree button", 10, () -> {
                    Screen now = DevGame.screen(mc);
                    if (!(now instanceof InventoryScreen inventory)) {
                        DevAutoTest.fail("the inventory is not open");
                        return;
                    }
                    // Takes the first child that is a SkillTreeButton, or null when there is none.
                    var button = inventory.children().stream()
                            .filter(child -> child instanceof SkillTreeButton).map(child -> (SkillTreeButton) child)
                            .findFirst().orElse(null);
                    // The shot is taken before the button check, so the inventory is captured
                    // either way.
                    DevAutoTest.shot(mc, "160-inventory-skills-button");
                    if (button == null) DevAutoTest.fail("no skill tree button in the inventory");
                    else button.press();
                }),
                // without levels, nothing can be unlocked
                new DevAutoTest.Step("skill tree without levels", 10, () -> {
                    SkillTreeScreen tree = tree(mc);
                    if (tree == null) return;
                    tree.showForTest(Branch.FORMS);
                    DevAutoTest.shot(mc, "161-skills-no-levels");
                    // A negative hold progress means the hold was refused; with 0 levels, holding
                    // the swarm must be refused.
                    tree.holdForTest(Ability.SWARM);
                    if (tree.holdProgress() >= 0)
                        DevAutoTest.fail("a skill too expensive could be held");
                    tree.releaseForTest();
                    // Levels are added only after the refusal check, giving the purchase steps
                    // something to spend.
                    DevGame.command(mc, "experience add @s 30 levels");
                }),
                // holding buys the swarm
                new DevAutoTest.Step("skill tree hold", 12, () -> {
                    SkillTreeScreen tree = tree(mc);
                    if (tree == null) return;
                    // Level before buying, compared after the server answers.
                    levelBefore = level(mc);
                    DevAutoTest.log("level before buying: " + levelBefore);
                    tree.holdForTest(Ability.SWARM);
                    if (tree.holdProgress() < 0)
                        DevAutoTest.fail("the swarm could not be held with " + levelBefore + " levels");
                }),
                new DevAutoTest.Step("skill tree holding", 12, () -> {
                    SkillTreeScreen tree = tree(mc);
                    if (tree == null) return;
                    DevAutoTest.log("hold: " + tree.holdProgress());
                    DevAutoTest.shot(mc, "162-skills-holding");
                    // By this step the hold must have gone past 0.2; a value at or under it means
                    // the hold is not filling up.
                    if (tree.holdProgress() <= 0.2f)
                        DevAutoTest.fail("the hold does not fill up: " + tree.holdProgress());
                }),
                // the burst and the ownership arriving through the server
                new DevAutoTest.Step("skill tree burst", 20, () -> {
                    DevAutoTest.shot(mc, "163-skills-bought");
                    SkillTreeScreen tree = tree(mc);
                    // The hold is released only after the burst shot.
                    if (tree != null) tree.releaseForTest();
                }),
                // the purchase as the client sees it
                new DevAutoTest.Step("skill tree bought", 30, () -> {
                    int cost = SkillTree.baseCost(Ability.SWARM);
                    if (!ClientAbilities.owned().contains(Ability.SWARM))
                        DevAutoTest.fail("the server did not give the swarm");
                    // The level must drop by exactly the base cost. For example, 30 levels and a
                    // cost of 3 must leave 27.
                    if (level(mc) != levelBefore - cost)
                        DevAutoTest.fail("levels: " + level(mc) + ", expected " + (levelBefore - cost));
                    if (!ClientAbilities.of(mc.player).usable(Ability.SWARM))
                        DevAutoTest.fail("the swarm is still not usable");
                    if (ClientAbilities.of(mc.player).usable(Ability.CUBE))
                        DevAutoTest.fail("the cube is usable without its skill");
                    SkillTreeScreen tree = tree(mc);
                    // Starts holding the cube; the next step releases it.
                    if (tree != null) tree.holdForTest(Ability.CUBE);
                }),
                // a second skill: the cube
                new DevAutoTest.Step("skill tree second skill", 6, () -> {
                    SkillTreeScreen tree = tree(mc);
                    if (tree != null) tree.releaseForTest();
                }),
                // the prices after the second purchase
                new DevAutoTest.Step("skill tree costs grow", 4, () -> {
                    if (!ClientAbilities.owned().contains(Ability.CUBE))
                        DevAutoTest.fail("the cube was not bought");
                    int block = SkillTree.cost(Ability.BLOCK, ClientAbilities.owned());
                    // Owning the cube must raise the block's cost by 2 over its base, while a
                    // skill in another branch keeps its base cost.
                    if (block != SkillTree.baseCost(Ability.BLOCK) + 2)
                        DevAutoTest.fail("the block costs " + block + " after the cube");
                    int transfer = SkillTree.cost(Ability.TRANSFER, ClientAbilities.owned());
                    if (transfer != SkillTree.baseCost(Ability.TRANSFER))
                        DevAutoTest.fail("another branch's skill costs more: " + transfer);
                    DevAutoTest.log("after the cube: block " + block + ", transfer " + transfer
                            + ", level " + level(mc));
                    DevAutoTest.shot(mc, "164-skills-forms");
                    // mob flight needs the mob form first: the server refuses,
                    // and the levels must not be taken
                    ClientAbilities.buy(Ability.MOB_FLIGHT);
                    // Level read right after sending the request, before any reply, so a wrongful
                    // charge shows as a drop in the next step.
                    levelBefore = level(mc);
                }),
                // the refusal
                new DevAutoTest.Step("skill tree refused", 4, () -> {
                    if (ClientAbilities.owned().contains(Ability.MOB_FLIGHT))
                        DevAutoTest.fail("the server sold mob flight without the mob form");
                    if (level(mc) != levelBefore)
                        DevAutoTest.fail("levels were taken for a refused skill");
                    SkillTreeScreen tree = tree(mc);
                    if (tree == null) return;
                    checkLayout(tree, Branch.FORMS);
                    // Each tab step checks the layout shown before it and switches to the next
                    // branch, so each branch is checked after one step of display.
                    tree.showForTest(Branch.MOB);
                }),
                new DevAutoTest.Step("skill tree mob tab", 4, () -> {
                    SkillTreeScreen tree = tree(mc);
                    if (tree == null) return;
                    DevAutoTest.shot(mc, "165-skills-mob");
                    checkLayout(tree, Branch.MOB);
                    tree.showForTest(Branch.MOVEMENT);
                }),
                new DevAutoTest.Step("skill tree movement tab", 4, () -> {
                    SkillTreeScreen tree = tree(mc);
                    if (tree == null) return;
                    DevAutoTest.shot(mc, "166-skills-movement");
                    checkLayout(tree, Branch.MOVEMENT);
                    tree.showForTest(Branch.WORLD);
                }),
                new DevAutoTest.Step("skill tree world tab", 4, () -> {
                    SkillTreeScreen tree = tree(mc);
                    if (tree == null) return;
                    checkLayout(tree, Branch.WORLD);
                    tree.showForTest(Branch.PROTECTION);
                }),
                new DevAutoTest.Step("skill tree protection tab", 20, () -> {
                    SkillTreeScreen tree = tree(mc);
                    if (tree == null) return;
                    checkLayout(tree, Branch.PROTECTION);
                    // screen closed, creative mode
                    mc.gui.setScreen(null);
                    // The screen is closed before switching to creative, and the next step checks
                    // the tree from the player's state alone.
                    DevGame.command(mc, "gamemode creative");
                }),
                // no skill tree in creative mode: abilities are unlocked
                new DevAutoTest.Step("skill tree in creative", 20, () -> {
                    if (ClientAbilities.skillTreeApplies(mc.player))
                        DevAutoTest.fail("the skill tree holds in creative");
                    // Mob flight was refused in survival, so finding it usable here shows creative
                    // unlocks abilities.
                    if (!ClientAbilities.of(mc.player).usable(Ability.MOB_FLIGHT))
                        DevAutoTest.fail("abilities are still locked in creative");
                    // restore the state from before the test
                    DevGame.command(mc, "jallarex skills @s revoke all");
                    DevGame.command(mc, "jallarex skilltree false");
                    // Revokes the skills, turns the tree off and restores the saved game mode.
                    DevGame.command(mc, wasCreative ? "gamemode creative" : "gamemode survival");
                }),
                new DevAutoTest.Step("skill tree off", 10, () -> {
                    // Confirms the tree is off after the restore commands.
                    if (ClientAbilities.skillTreeOn()) DevAutoTest.fail("the skill tree is still on");
                    DevAutoTest.log("skill tree: OK");
                }));
    }
}
