package fr.jallarex.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fr.jallarex.ability.Ability;
import fr.jallarex.ability.AbilityGate;
import fr.jallarex.ability.AbilitySet;
import fr.jallarex.network.EditAbilityRulesPayload;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The shared ability rules for one level. The admins set them, and every {@linkplain PlayerAbilities
 * holder} filters what it gives through them.
 *
 * <p>They live next to the level as {@linkplain #FILE a small json}, so they survive a restart and
 * differ from one world to the next.
 */
public final class AbilityRules implements AbilityGate {

	public static final AbilityRules INSTANCE = new AbilityRules();

	private static final Logger LOGGER = LoggerFactory.getLogger("jallarex");
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final String FILE = "jallarex-abilities.json";

	private MinecraftServer server;
	/**
	 * Defaults until the first load: every ability on, skill tree on. The server field stays null
	 * until then, so the first call always loads.
	 */
	private AbilitySet rules = AbilitySet.ALL;

	/** Whether the skill tree applies at all. */
	private boolean skillTree = true;

	private AbilityRules() {}

	/** True for the admins, the people allowed to set the rules, and to keep them whatever they say. */
	public static boolean isAdmin(ServerPlayer player) {
		MinecraftServer server = serverOf(player);
		return player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)
				|| server.isSingleplayerOwner(player.nameAndId());
	}

	/** The rules never disable an ability for an admin. */
	@Override
	public boolean allows(ServerPlayer player, Ability ability) {
		return isAdmin(player) || rules(serverOf(player)).contains(ability);
	}

	public AbilitySet rules(MinecraftServer server) {
		// Compared by identity, so a different server, such as another world opened in the same
		// game, re-reads its own file.
		if (this.server != server) load(server);
		return rules;
	}

	public boolean skillTree(MinecraftServer server) {
		rules(server);
		return skillTree;
	}

	/** Store new rules, and re-check everyone at once so the change shows now. */
	public void set(MinecraftServer server, AbilitySet newRules) {
		set(server, newRules, skillTree(server));
	}

	public void set(MinecraftServer server, AbilitySet newRules, boolean newSkillTree) {
		rules(server); // load first, so the comparison is against this level's rules

		// Nothing changed: skip the file write and the refresh of every online player.
		if (newRules.equals(rules) && newSkillTree == skillTree) return;

		rules = newRules;
		skillTree = newSkillTree;
		// The fields are set before the refresh, so each player is recomputed against the new
		// rules.
		save(server);
		PlayerAbilities.refreshAll(server);
	}

	/** A {@link EditAbilityRulesPayload} arrived; only admins may apply it. */
	public static void onEdit(ServerPlayer player, EditAbilityRulesPayload payload) {
		if (!isAdmin(player)) {
			LOGGER.warn("{} tried to change the Skin Deep ability rules without permission",
					player.getName().getString());
			return;
		}

		// Apply and log.
		INSTANCE.set(serverOf(player), payload.rules(), payload.skillTree());
		// Logs the stored state after the set, which is also correct when the set returned early
		// because nothing changed.
		LOGGER.info("{} changed the Skin Deep ability rules: off = {}, skill tree = {}",
				player.getName().getString(), INSTANCE.rules.missing().stream().map(Ability::id).toList(),
				INSTANCE.skillTree);
	}

	/* file i/o */

	private void load(MinecraftServer server) {
		// Set before reading, so a file that fails to read is not read again on every call.
		this.server = server;
		// Reset first, so a missing or broken file gives the defaults rather than the previous
		// level's rules.
		rules = AbilitySet.ALL;
		skillTree = true;

		Path path = path(server);
		if (!Files.isRegularFile(path)) return; // no file = nothing recorded, never disabled anything

		try {
			// Gson returns null for an empty file, hence the null checks below.
			JsonObject json = GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), JsonObject.class);
			if (json != null && json.has("skillTree")) {
				skillTree = json.get("skillTree").getAsBoolean();
			}

			List<Ability> off = new ArrayList<>();
			// A "disabled" that is not an array throws ClassCastException, which the catch below
			// handles.
			JsonArray disabled = json != null ? json.getAsJsonArray("disabled") : null;

			if (disabled != null) {
				for (JsonElement id : disabled) {
					Ability ability = Ability.byId(id.getAsString());
					if (ability != null) {
						off.add(ability);
					} else {
						// An ability this version does not know: warn and skip it.
						LOGGER.warn("Unknown ability '{}' in {}", id.getAsString(), FILE);
					}
				}
			}

			// Assigned only once the whole array has parsed, so a bad entry leaves every ability
			// on. A skillTree value read above still stands.
			rules = AbilitySet.allBut(off);
		} catch (IOException | RuntimeException e) {
			LOGGER.error("Could not read {}, every ability stays on", path, e);
		}
	}

	private void save(MinecraftServer server) {
		JsonObject json = new JsonObject();
		JsonArray disabled = new JsonArray();

		// Only the disabled abilities are written, so an ability not listed in the file loads as
		// on.
		for (Ability ability : rules.missing()) disabled.add(ability.id());

		json.add("disabled", disabled);
		json.addProperty("skillTree", skillTree);

		try {
			// A failed write is only logged; the rules in memory still apply until another server
			// is seen.
			Files.writeString(path(server), GSON.toJson(json), StandardCharsets.UTF_8);
		} catch (IOException e) {
			LOGGER.error("Could not save {}", FILE, e);
		}
	}

	private static Path path(MinecraftServer server) {
		return server.getWorldPath(LevelResource.ROOT).resolve(FILE);
	}

	static MinecraftServer serverOf(ServerPlayer player) {
		return player.level().getServer();
	}
}
