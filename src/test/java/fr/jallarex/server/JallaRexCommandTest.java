/*
 * Runs the jallarex command through the server's dispatcher and checks what it changes in the
 * stored rules, skills and forms. The first test covers the skilltree, skills and forms
 * subcommands with the @s and @a selectors and a player name. The second checks the refusals for
 * an unknown skill, an unknown entity, a non-mob, a missing player and a player without
 * permission. The ok helper requires no failure and exactly one success; refused requires exactly
 * the one translated failure built from the key and the id.
 */
package fr.jallarex.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import fr.jallarex.ability.Ability;
import fr.jallarex.ability.SkillTree;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.StandInGame;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J6: {@code /jallarex} typed by the player, parsed and run on the server. */
class JallaRexCommandTest {

    /**
     * Set by each test before the helpers read it.
     */
    private StandInGame game;

    @Test
    void setsTheTreeSkillsAndForms(@TempDir Path dir) throws Exception {
        game = StandInGame.start(dir);
        ServerPlayer dev = game.serverPlayer;
        ServerPlayer other = game.join("Other");

        ok("/jallarex skilltree false");
        assertFalse(AbilityRules.INSTANCE.skillTree(game.server));

        // Granting cube also grants swarm, which it hangs from, so he owns exactly both.
        ok("/jallarex skills @s grant cube");
        assertEquals(EnumSet.of(Ability.SWARM, Ability.CUBE), SkillProgress.INSTANCE.owned(dev));
        assertTrue(SkillProgress.INSTANCE.owned(other).isEmpty());
        // @a reaches every player, so the other player gets the whole tree.
        ok("/jallarex skills @a grant all");
        assertEquals(Set.copyOf(SkillTree.skills()), SkillProgress.INSTANCE.owned(other));
        // Revoking swarm strips the named player only; the first player keeps everything.
        ok("/jallarex skills Other revoke swarm");
        assertTrue(SkillProgress.INSTANCE.owned(other).isEmpty(), "everything hangs from swarm");
        assertEquals(Set.copyOf(SkillTree.skills()), SkillProgress.INSTANCE.owned(dev));

        // A bare id is read in the minecraft namespace.
        ok("/jallarex forms @s learn cow");
        assertEquals(Set.of("minecraft:cow"), SkillProgress.INSTANCE.forms(dev));
        // learn all teaches mobs only: the loop shows that orbs, items, arrows, players and the
        // ender dragon are left out.
        ok("/jallarex forms Other learn all");
        Set<String> all = SkillProgress.INSTANCE.forms(other);
        assertTrue(all.containsAll(Set.of("minecraft:cow", "minecraft:blaze", "minecraft:creeper")), all::toString);
        for (String notMob : List.of("minecraft:experience_orb", "minecraft:item", "minecraft:arrow",
                "minecraft:player", "minecraft:ender_dragon")) {
            assertFalse(all.contains(notMob), notMob);
        }
        ok("/jallarex forms @a forget minecraft:cow");
        assertTrue(SkillProgress.INSTANCE.forms(dev).isEmpty());
        assertFalse(SkillProgress.INSTANCE.forms(other).contains("minecraft:cow"));
        ok("/jallarex forms @a forget all");
        assertTrue(SkillProgress.INSTANCE.forms(other).isEmpty());
    }

    @Test
    void refusesUnknownSkillsNonMobsAndNonAdmins(@TempDir Path dir) throws Exception {
        game = StandInGame.start(dir);
        ServerPlayer other = game.join("Other");

        // forms is not a skill name, and the refusal echoes it back.
        refused(game.command("/jallarex skills @s grant forms"), "jallarex.command.unknown_skill", "forms");
        refused(game.command("/jallarex forms @s learn experience_orb"), "jallarex.command.not_a_mob", "minecraft:experience_orb");
        // The unknown bare name is reported with the minecraft namespace added.
        refused(game.command("/jallarex forms @s learn nothing"), "jallarex.command.unknown_entity", "minecraft:nothing");
        // None of the refused commands left a skill or form behind.
        assertTrue(SkillProgress.INSTANCE.owned(game.serverPlayer).isEmpty());
        assertTrue(SkillProgress.INSTANCE.forms(game.serverPlayer).isEmpty());
        // A name that matches no player fails, whatever the message.
        assertFalse(game.command("/jallarex skills Nobody grant all").failures.isEmpty());

        // A joined player without permission is no admin: the command is not his to run.
        CommandSourceStack source = game.source(other);
        // Run from the other player's own source.
        game.server.getCommands().performPrefixedCommand(source, "/jallarex skilltree false");
        // One failure, and the tree still on: the refusal changed nothing.
        assertEquals(1, source.failures.size());
        assertTrue(AbilityRules.INSTANCE.skillTree(game.server));
    }

    private void ok(String command) {
        CommandSourceStack source = game.command(command);
        // Failures are compared as strings, so a failing command shows its messages.
        assertEquals(List.of(), source.failures.stream().map(Component::getString).toList(), command);
        assertEquals(1, source.successes.size(), command);
    }

    private static void refused(CommandSourceStack source, String key, String id) {
        assertEquals(List.of(Component.translatable(key, id).getString()),
                source.failures.stream().map(Component::getString).toList());
    }
}
