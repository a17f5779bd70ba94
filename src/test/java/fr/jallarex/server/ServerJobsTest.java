/*
 * Drives the mod's server jobs through a started game with the local client attached: logout
 * cleanup, storing and broadcasting power states, periodic ability sync, admin rule edits and
 * skill purchases. Each test starts its own game in a fresh folder. The after-each step logs the
 * local player out so the client statics are reset before the next game. Assertions read the
 * server stores, the client statics, and game.received, the payloads each player was sent, which
 * the count, last and abilitiesOf helpers filter by type. Files saved next to the world are parsed
 * with Gson.
 */
package fr.jallarex.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.jallarex.ability.Ability;
import fr.jallarex.ability.AbilitySet;
import fr.jallarex.client.KeyBindings;
import fr.jallarex.client.ability.ClientAbilities;
import fr.jallarex.client.form.Forms;
import fr.jallarex.network.AbilityRulesPayload;
import fr.jallarex.network.BuySkillPayload;
import fr.jallarex.network.EditAbilityRulesPayload;
import fr.jallarex.network.JallaRexNetwork;
import fr.jallarex.network.MobForm;
import fr.jallarex.network.PlayerAbilitiesPayload;
import fr.jallarex.network.PlayerPowerPayload;
import fr.jallarex.network.PowerState;
import fr.jallarex.network.PowerStatePayload;
import fr.jallarex.network.SkillsPayload;

import net.minecraft.client.KeyMapping;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.loading.StandInGame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J1-J5: logout, power-state sync, ability sync, admin rules and buying skills, through the started game. */
class ServerJobsTest {

    /**
     * Per instance, so each test's game starts from its own empty save.
     */
    @TempDir
    Path dir;
    private StandInGame game;

    @AfterEach
    void leave() {
        // The client's statics outlive a game: leaving the world resets them, as it does in game.
        if (game != null && !game.serverPlayer.isRemoved()) game.logout(game.serverPlayer);
    }

    /** J1: the server and the client forget what they stored for the player who leaves. */
    @Test
    void logoutDropsTheStoredState() throws Exception {
        game = StandInGame.start(dir);
        // Swarm alone, so the toggle can enter swarm form while cube stays unowned.
        game.command("/jallarex skills @s grant swarm");
        toggle();
        assertNotNull(ServerPowerStates.get(game.serverPlayer));
        assertNotNull(Forms.stateOf(game.player));
        assertTrue(ClientAbilities.owned().contains(Ability.SWARM) && ClientAbilities.admin());
        assertFalse(PlayerAbilities.get(game.serverPlayer).usable(Ability.CUBE), "cube not owned yet");

        // One logout clears the server store, the cached verdict, the client's form state and the
        // client's abilities.
        game.logout(game.serverPlayer);
        assertNull(ServerPowerStates.get(game.serverPlayer));
        // His cached verdict is gone too: asked again, it is computed from what he is now.
        game.serverPlayer.setGameMode(GameType.CREATIVE);
        assertTrue(PlayerAbilities.get(game.serverPlayer).usable(Ability.CUBE));
        assertNull(Forms.stateOf(game.player));
        assertTrue(ClientAbilities.owned().isEmpty());
        assertFalse(ClientAbilities.admin());
    }

    /** J2: the toggled state is restricted, stored and sent to the others; a new watcher is brought up to date. */
    @Test
    void powerStateIsRestrictedStoredAndSentToTheOthers() throws Exception {
        game = StandInGame.start(dir);
        ServerPlayer other = game.join("Other");
        game.command("/jallarex skills @s grant swarm");
        toggle();
        PowerState swarm = ServerPowerStates.get(game.serverPlayer);
        assertTrue(swarm.swarm());
        // The other player got the toggler's entity id with the stored state.
        assertTrue(game.received.get(other).contains(new PlayerPowerPayload(game.serverPlayer.getId(), swarm)));

        // A client asking for more than he has: the cube needs CUBE, the cow form needs it learned.
        MobForm cow = new MobForm(1, EntityTypes.COW, List.of(), List.of(), 0.9F, 1.4F, 1.3F);
        PowerState asked = new PowerState(true, null, true, null, cow, false, false, null, -1, false);
        // With swarm only, the ask comes back as the plain swarm state: cube and form both
        // dropped.
        assertEquals(swarm, ask(asked), "Abilities.restrict drops cube and mob");
        game.command("/jallarex skills @s grant all");
        // With every skill the cube stays, but the unlearned form is dropped.
        assertEquals(new PowerState(true, null, true, null, null, false, false, null, -1, false), ask(asked),
                "SkillProgress.restrictForm drops the unlearned form");
        game.command("/jallarex forms @s learn cow");
        assertEquals(asked, ask(asked));

        // A player who joins later is sent the state already stored.
        ServerPlayer late = game.join("Late");
        assertTrue(game.received.get(late).contains(new PlayerPowerPayload(game.serverPlayer.getId(), asked)));
    }

    /** J3: the player's tick sends his abilities, the rules and his skills, then only what changed. */
    @Test
    void abilitiesAreSentOnTheTickOnlyWhenChanged() throws Exception {
        game = StandInGame.start(dir);
        ServerPlayer other = game.join("Other");
        // One poll period after the join brings the first send of each payload.
        game.tick(PlayerAbilities.POLL_TICKS);
        assertEquals(1, count(other, AbilityRulesPayload.class));
        assertEquals(1, count(other, SkillsPayload.class));
        assertEquals(1, abilitiesOf(other).size());
        assertFalse(abilitiesOf(other).getLast().usable(Ability.SWARM), "survival, tree on, nothing bought");

        // Three more periods with nothing changed send nothing new.
        game.tick(3 * PlayerAbilities.POLL_TICKS);
        assertEquals(1, count(other, AbilityRulesPayload.class));
        assertEquals(1, count(other, SkillsPayload.class));
        assertEquals(1, abilitiesOf(other).size());

        // The game mode change is caught on the next poll: a second abilities payload with swarm
        // usable, while the unchanged rules are not resent.
        other.setGameMode(GameType.CREATIVE);
        game.tick(PlayerAbilities.POLL_TICKS);
        assertEquals(2, abilitiesOf(other).size());
        assertTrue(abilitiesOf(other).getLast().usable(Ability.SWARM));
        assertEquals(1, count(other, AbilityRulesPayload.class));
    }

    /** J4: an admin's rules are saved next to the world and reach every player; a non-admin is refused. */
    @Test
    void adminRulesAreSavedAndRefreshEveryone() throws Exception {
        game = StandInGame.start(dir);
        ServerPlayer other = game.join("Other");
        game.tick(PlayerAbilities.POLL_TICKS);
        // Every ability but transfer, sent with the tree flag false by the local admin client.
        AbilitySet rules = AbilitySet.ALL.with(Ability.TRANSFER, false);
        ClientAbilities.sendRules(rules, false);
        game.tick();

        Path file = game.server.getWorldPath(LevelResource.ROOT).resolve("jallarex-abilities.json");
        JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        // Disabled abilities are saved by lower-case name.
        assertEquals("transfer", json.getAsJsonArray("disabled").get(0).getAsString());
        assertFalse(json.get("skillTree").getAsBoolean());
        // The other player's last rules payload equals one built from the new set with both flags
        // false.
        assertEquals(new AbilityRulesPayload(rules, false, false), last(other, AbilityRulesPayload.class));
        AbilitySet his = abilitiesOf(other).getLast();
        assertTrue(his.usable(Ability.SWARM) && !his.usable(Ability.TRANSFER), "tree off, transfer ruled out");
        assertEquals(rules, ClientAbilities.rules());
        assertTrue(ClientAbilities.of(game.player).usable(Ability.TRANSFER), "the rules never bind an admin");

        // The saved text is kept to show that a refused edit writes nothing.
        String saved = Files.readString(file);
        // The non-admin asks to allow everything with the tree on; both the rules and the file
        // stay as they were.
        game.send(other, new EditAbilityRulesPayload(AbilitySet.ALL, true));
        game.tick();
        assertEquals(rules, AbilityRules.INSTANCE.rules(game.server));
        assertEquals(saved, Files.readString(file));
    }

    /** J5: a bought skill takes its levels, is saved and reaches the client. */
    @Test
    void buyingASkillTakesTheLevelsAndSaves() throws Exception {
        game = StandInGame.start(dir);
        buySwarm();
        assertTrue(ClientAbilities.owned().contains(Ability.SWARM));
        // Skills are saved under players, keyed by UUID string, each a list of skill names.
        Path file = game.server.getWorldPath(LevelResource.ROOT).resolve("jallarex-skills.json");
        JsonObject players = JsonParser.parseString(Files.readString(file)).getAsJsonObject().getAsJsonObject("players");
        assertEquals("swarm", players.getAsJsonArray(game.serverPlayer.getUUID().toString()).get(0).getAsString());
    }

    /** J5: a skills file with a broken entry is not saved over from what could be read of it. */
    @Test
    void anUnreadableSkillsFileIsNotSavedOver() throws Exception {
        // The save folder is made before start, so the game loads this file.
        Path file = dir.resolve("saves/Test/jallarex-skills.json");
        Files.createDirectories(file.getParent());
        // One key is not a UUID, next to a valid one.
        String stored = "{\"players\": {\"not-a-uuid\": [\"swarm\"], \"" + UUID.randomUUID() + "\": [\"swarm\"]}}";
        Files.writeString(file, stored);
        game = StandInGame.start(dir);
        // The purchase still goes through, yet the file stays exactly as written.
        buySwarm();
        assertEquals(stored, Files.readString(file));
    }

    /** J5: every refused purchase takes nothing and resyncs the buyer's client. */
    @Test
    void refusedPurchasesTakeNothingAndResync() throws Exception {
        game = StandInGame.start(dir);
        ServerPlayer other = game.join("Other");
        game.tick(PlayerAbilities.POLL_TICKS);

        // Each refusal takes no levels, gives no skill and sends exactly one more skills payload.
        refused(other, "nope");
        refused(other, "swarm"); // no levels
        other.experienceLevel = 100;
        refused(other, "cube"); // swarm missing
        // Swarm is ruled out with the tree still on, so even with levels the buy is refused.
        ClientAbilities.sendRules(AbilitySet.ALL.with(Ability.SWARM, false), true);
        refused(other, "swarm");
        // Restores all rules and ticks so the change lands before the next step.
        ClientAbilities.sendRules(AbilitySet.ALL, true);
        game.tick();
        // With the tree off, buying is refused.
        game.command("/jallarex skilltree false");
        refused(other, "swarm");
        game.command("/jallarex skilltree true");
        // A creative player is refused as well.
        other.setGameMode(GameType.CREATIVE);
        refused(other, "swarm");

        // Back in survival with everything allowed, the same request takes three of the 100
        // levels.
        other.setGameMode(GameType.SURVIVAL);
        game.send(other, new BuySkillPayload("swarm"));
        game.tick();
        assertEquals(97, other.experienceLevel, "the same purchase goes through once allowed");
    }

    // Five levels, then the local client buys SWARM, which takes three of them.
    private void buySwarm() {
        game.tick();
        game.serverPlayer.experienceLevel = 5;
        // Sent from the local client; the next tick handles it, taking 3 of the 5 levels.
        ClientAbilities.buy(Ability.SWARM);
        game.tick();
        assertEquals(2, game.serverPlayer.experienceLevel);
    }

    private void refused(ServerPlayer buyer, String skill) {
        // Ticks first, so the levels and the payload count are read after earlier steps have
        // settled.
        game.tick();
        int levels = buyer.experienceLevel;
        int syncs = count(buyer, SkillsPayload.class);
        game.send(buyer, new BuySkillPayload(skill));
        game.tick();
        assertEquals(levels, buyer.experienceLevel, skill);
        assertTrue(SkillProgress.INSTANCE.owned(buyer).isEmpty(), skill);
        assertEquals(syncs + 1, count(buyer, SkillsPayload.class), "resynced after refusing " + skill);
    }

    private void toggle() {
        game.tick();
        // One tick before the key click and two after; by then the server has stored the new
        // state, which callers read right away.
        KeyMapping.click(KeyBindings.TOGGLE_FORM.getKey());
        game.tick(2);
    }

    // What the server stores after the local client asks for a state.
    private PowerState ask(PowerState state) {
        game.tick();
        JallaRexNetwork.sendToServer(new PowerStatePayload(state));
        game.tick();
        return ServerPowerStates.get(game.serverPlayer);
    }

    private int count(ServerPlayer player, Class<?> type) {
        // Counts every payload of the given type sent to the player since he joined.
        return (int) game.received.get(player).stream().filter(type::isInstance).count();
    }

    private <T> T last(ServerPlayer player, Class<T> type) {
        // Keeps the last match through reduce and throws if none was sent.
        return game.received.get(player).stream().filter(type::isInstance).map(type::cast).reduce((a, b) -> b).orElseThrow();
    }

    // The ability sets a player was sent about himself.
    private List<AbilitySet> abilitiesOf(ServerPlayer player) {
        // Matching on the entity id leaves out payloads about other players.
        return game.received.get(player).stream()
                .filter(p -> p instanceof PlayerAbilitiesPayload a && a.entityId() == player.getId())
                .map(p -> ((PlayerAbilitiesPayload) p).abilities()).toList();
    }
}
