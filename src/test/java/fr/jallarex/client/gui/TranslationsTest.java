/*
 * Scans the mod's main Java sources for translation key literals and for every translatable( call,
 * and records for each key how many arguments each call passes. It then adds keys that are only
 * built at run time, from the abilities, the mob actions and the key binding category. Each key
 * must have a text in the English language file whose highest placeholder index equals each
 * recorded argument count. KEY finds the keys, arguments splits a call at its top-level commas,
 * and placeholders reads a text's highest argument index. Last, two commands are run in a
 * StandInGame and their messages are checked as English text.
 */
package fr.jallarex.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.jallarex.ability.Ability;
import fr.jallarex.client.KeyBindings;
import fr.jallarex.power.MobAction;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.Identifier;
import net.neoforged.fml.loading.StandInGame;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J36: every key the code names has an English text, with a placeholder for each argument it is given. */
class TranslationsTest {
    /** A key literal; system properties named like keys are left out. */
    private static final Pattern KEY = Pattern.compile("(?<!get(?:Boolean|Integer)\\()\"((?:key\\.)?jallarex\\.[a-z0-9_.]*[a-z0-9_])\"");
    /**
     * Group 1 is an optional explicit index such as the 2 in %2$s, and group 2 is the conversion
     * character, so %% yields "%" in group 2.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("%(?:(\\d+)\\$)?(.)");

    @Test
    void everyKeyHasAnEnglishTextWithItsPlaceholders(@TempDir Path dir) throws Exception {
        JsonObject lang;
        // The language file is read from the test classpath, not from the source tree.
        try (var in = TranslationsTest.class.getResourceAsStream("/assets/jallarex/lang/en_us.json")) {
            lang = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        // Key -> the argument counts of its calls (-1 where the key is named but not translated on the spot).
        Map<String, List<Integer>> used = new TreeMap<>();
        // Path.of("src/main/java") is relative, so the test must run with the project root as its
        // working directory.
        List<String> sources = new ArrayList<>();
        try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
            for (Path file : files.filter(f -> f.toString().endsWith(".java")).toList()) sources.add(Files.readString(file));
        }
        for (String source : sources) {
            // This pass adds -1 for every literal, including the one inside each call, so the next
            // loop's used.get always finds a list for a key it meets in a first argument.
            for (Matcher m = KEY.matcher(source); m.find(); ) used.computeIfAbsent(m.group(1), k -> new ArrayList<>()).add(-1);
            // Each search resumes one character past the last match, so every call is visited
            // once.
            for (int at = source.indexOf("translatable("); at >= 0; at = source.indexOf("translatable(", at + 1)) {
                List<String> args = arguments(source, at + "translatable(".length());
                // The first argument is the key itself, so the count is the argument list's size
                // minus one: translatable("k", a, b) records 2.
                for (Matcher m = KEY.matcher(args.getFirst()); m.find(); ) used.get(m.group(1)).add(args.size() - 1);
            }
            // The trait names of the wardrobe's card box.
            for (Matcher m = Pattern.compile("keys\\.add\\(\"(\\w+)\"\\)").matcher(source); m.find(); ) {
                // put replaces any scanned entry, so a trait key expects exactly zero
                // placeholders.
                used.put("jallarex.forms.trait." + m.group(1), List.of(0));
            }
        }
        // This guards the scan itself: the key is named once, inside a call with two more
        // arguments, so the literal pass adds -1 and the call pass adds 2.
        assertEquals(List.of(-1, 2), used.get("jallarex.skills.cost_detail"), "the calls are read");
        // These keys are assembled at run time, so the source scan cannot see them, and each is
        // given a zero-argument entry.
        for (Ability ability : Ability.values()) {
            used.put(ability.nameKey(), List.of(0));
            used.put(ability.descriptionKey(), List.of(0));
        }
        for (MobAction action : MobAction.values()) used.put("jallarex.mob_action." + action.id(), List.of(0));
        Identifier category = KeyBindings.CATEGORY.id();
        // The category key takes the form key.category.<namespace>.<path>.
        used.put("key.category." + category.getNamespace() + "." + category.getPath(), List.of(0));

        for (var entry : used.entrySet()) {
            // Every key needs a text, including keys with only -1 entries.
            assertTrue(lang.has(entry.getKey()), "no English text for " + entry.getKey());
            int wanted = placeholders(lang.get(entry.getKey()).getAsString());
            for (int count : entry.getValue()) {
                // A -1 entry is skipped, so a key that is only named may have any number of
                // placeholders.
                if (count >= 0) assertEquals(count, wanted, "placeholders of " + entry.getKey());
            }
        }

        // A command's message reads in English, its arguments in place.
        StandInGame game = StandInGame.start(dir);
        // The returned CommandSourceStack collects the sent messages in successes and failures.
        CommandSourceStack source = game.command("jallarex skills @s grant swarm");
        // The ability's name and the player count must both be substituted into the English text.
        assertEquals("Gave Swarm to 1 players", source.successes.getFirst().getString());
        source = game.command("jallarex forms @s learn experience_orb");
        assertEquals("minecraft:experience_orb is not a mob, so it is no form", source.failures.getFirst().getString());
    }

    /** The arguments of a call whose parenthesis opens before {@code from}, split at its top-level commas. */
    private static List<String> arguments(String source, int from) {
        // The whole slice before each top-level comma or the closing parenthesis becomes one
        // argument, leading spaces included.
        List<String> args = new ArrayList<>();
        // depth counts parentheses opened inside the call, so commas in nested calls do not split.
        int depth = 0;
        int start = from;
        // The loop has no bound and only returns at the call's own closing parenthesis.
        for (int i = from; ; i++) {
            char c = source.charAt(i);
            if (c == '"') {
                while (source.charAt(++i) != '"') if (source.charAt(i) == '\\') i++;
            } else if (c == '(') {
                depth++;
            } else if (c == ')' && depth-- == 0 || c == ',' && depth == 0) {
                args.add(source.substring(start, i));
                start = i + 1;
                // Only the top-level ')' ends the call; a comma only starts the next argument.
                if (c == ')') return args;
            }
        }
    }

    /** How many arguments a text takes; only %s and %n$s are arguments in the game's texts. */
    private static int placeholders(String text) {
        // next numbers the unindexed %s placeholders in order, and it is not advanced by explicit
        // indexes.
        int next = 0;
        int most = 0;
        for (Matcher m = PLACEHOLDER.matcher(text); m.find(); ) {
            // %% is a literal percent sign and takes no argument.
            if (m.group(2).equals("%")) continue;
            // Any other conversion, %d for instance, fails the test.
            assertEquals("s", m.group(2), "only %s takes an argument: " + text);
            // For "%2$s of %s", %2$s gives 2 and %s gives 1, so 2 is returned.
            most = Math.max(most, m.group(1) != null ? Integer.parseInt(m.group(1)) : ++next);
        }
        return most;
    }
}
