package fr.jallarex.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fr.jallarex.ability.Ability;
import fr.jallarex.ability.AbilityGate;
import fr.jallarex.ability.SkillTree;
import fr.jallarex.network.BuySkillPayload;
import fr.jallarex.network.PowerState;
import fr.jallarex.network.SkillsPayload;
import fr.jallarex.network.JallaRexNetwork;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Which skill tree nodes each player has bought, and which mob forms he has learned.
 *
 * <p>This is the {@linkplain AbilityGate gate} that makes the tree cost something: experience levels
 * are taken when a skill is bought, and the abilities behind it only exist once he has it.
 *
 * <p>Persisted next to the level like {@link AbilityRules}.
 */
public final class SkillProgress implements AbilityGate {

	public static final SkillProgress INSTANCE = new SkillProgress();

	private static final Logger LOGGER = LoggerFactory.getLogger("jallarex");
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final String FILE = "jallarex-skills.json";

	/**
	 * Null until the first load. It is compared by identity, so a new server clears all maps and
	 * reloads.
	 */
	private MinecraftServer server;
	/** Set when this level's file could not be read, so it is not overwritten from partial data. */
	private boolean loadFailed;
	private final Map<UUID, Set<Ability>> owned = new HashMap<>();
	/** The entity type registry ids of the forms each player has learned. */
	private final Map<UUID, Set<String>> forms = new HashMap<>();

	/** What was last sent to each player, so only changes are sent again. */
	private final Map<UUID, SkillsPayload> sent = new ConcurrentHashMap<>();

	private SkillProgress() {}

	/** Whether the skill tree applies to this player: it is on, and he is neither in creative nor spectator. */
	public static boolean applies(ServerPlayer player) {
		return AbilityRules.INSTANCE.skillTree(AbilityRules.serverOf(player))
				&& !player.isCreative()
				&& !player.isSpectator();
	}

	@Override
	public boolean allows(ServerPlayer player, Ability ability) {
		// Abilities that are not skills, and players the tree does not apply to, always pass.
		if (!SkillTree.isSkill(ability) || !applies(player)) return true;

		return owned(player).contains(ability);
	}

	/** What he has bought, loaded from the file the first time this level's server is seen. */
	public Set<Ability> owned(ServerPlayer player) {
		load(AbilityRules.serverOf(player));

		// Returns the live stored set. buy, grant and revoke change it directly, then save through
		// changed.
		return owned.computeIfAbsent(player.getUUID(), id -> EnumSet.noneOf(Ability.class));
	}

	/** The registry ids of the forms he has learned. */
	public Set<String> forms(ServerPlayer player) {
		load(AbilityRules.serverOf(player));

		return forms.computeIfAbsent(player.getUUID(), id -> new TreeSet<>());
	}

	/** Whether this player may take the form of {@code type}: always when the tree does not apply, else once learned. */
	public static boolean mayImitate(ServerPlayer player, EntityType<?> type) {
		if (!applies(player)) return true;

		return INSTANCE.forms(player).contains(formId(type));
	}

	/** Turns off the mob form of a state when he has not learned it. */
	public static PowerState restrictForm(ServerPlayer player, PowerState state) {
		// A null mob means there is no form to restrict.
		if (state.mob() == null || mayImitate(player, state.mob().type())) return state;

		// Same state with the mob form turned off.
		return new PowerState(
				state.swarm(),
				state.transfer(),
				state.cube(),
				state.disguise(),
				null,
				state.boat(),
				state.climb(),
				state.carry(),
				state.smother(),
				false
		);
	}

	/** The registry id of an entity type. */
	public static String formId(EntityType<?> type) {
		// A registry key as text, in the form "namespace:path", for example "minecraft:zombie".
		return BuiltInRegistries.ENTITY_TYPE.getKey(type).toString();
	}

	/**
	 * Learn the form of a mob the player smothered. When it was new, it is logged, and he is told so
	 * while the skill tree is on.
	 */
	public static void onSmothered(ServerPlayer player, EntityType<?> type) {
		// learn returns false when the form was already known, so nothing is logged or shown
		// twice.
		if (!INSTANCE.learn(player, Set.of(formId(type)))) return;

		LOGGER.info("{} learned the form of {}", player.getName().getString(), formId(type));

		// The form is learned even while the tree is off; only the message is skipped.
		if (AbilityRules.INSTANCE.skillTree(AbilityRules.serverOf(player))) {
			Component message = Component.translatable("jallarex.msg.form_learned", type.getDescription());
			player.sendOverlayMessage(message);
		}
	}

	/**
	 * Adds forms to the learned set, at no cost, then saves and refreshes. {@code false} when none of
	 * them was new.
	 */
	public boolean learn(ServerPlayer player, Set<String> ids) {
		// addAll is false when nothing was new, including for an empty set; nothing is then saved.
		if (!forms(player).addAll(ids)) return false;

		changed(player);

		return true;
	}

	/** Forgets the given forms, or every form when {@code ids} is null, then saves and refreshes. */
	public void forget(ServerPlayer player, @Nullable Set<String> ids) {
		// Saves and refreshes even if nothing was removed.
		if (ids == null) forms(player).clear();
		else forms(player).removeAll(ids);

		changed(player);
	}

	/**
	 * A {@link BuySkillPayload} from a client's skill tree. A refused purchase is logged and the
	 * player's state is sent again, which undoes whatever his tree had shown.
	 */
	public static void onBuy(ServerPlayer player, BuySkillPayload payload) {
		// byId can return null; buy refuses that as "not a skill".
		Ability skill = Ability.byId(payload.skill());
		String refused = INSTANCE.buy(player, skill);

		if (refused != null) {
			LOGGER.info("{} could not buy the skill {}: {}", player.getName().getString(),
					payload.skill(), refused);

			// Clearing the record forces sync to resend the unchanged state, which resets the
			// client's tree.
			INSTANCE.sent.remove(player.getUUID());

			sync(player);
		}
	}

	/**
	 * Buys a skill, returning the refusal reason if it did not go through (null when it did). The cost
	 * is taken from his experience levels. Bought, stored and sent at once.
	 */
	@Nullable
	private String buy(ServerPlayer player, Ability skill) {
		if (skill == null || !SkillTree.isSkill(skill)) return "not a skill";
		if (!applies(player)) return "the skill tree does not apply (off, or not in survival)";

		Set<Ability> owned = owned(player);

		if (!SkillTree.buyable(skill, owned)) return "already owned, or a skill it needs is missing";

		// A skill the rules switch off cannot be bought, except by an admin.
		MinecraftServer server = AbilityRules.serverOf(player);

		if (!AbilityRules.isAdmin(player) && !AbilityRules.INSTANCE.rules(server).usable(skill)) {
			return "turned off by the admins";
		}

		// The cost depends on what he already owns, so it is computed before the skill is added.
		int cost = SkillTree.cost(skill, owned);
		if (player.experienceLevel < cost) {
			return "needs " + cost + " levels, has " + player.experienceLevel;
		}

		// No check can fail after this point, so levels are never taken without the skill being
		// added.
		player.giveExperienceLevels(-cost);
		owned.add(skill);

		LOGGER.info("{} bought the skill {} for {} levels", player.getName().getString(), skill.id(), cost);

		changed(player);

		return null;
	}

	/** The skills are owned, along with everything they hang from. */
	public void grant(ServerPlayer player, Set<Ability> skills) {
		Set<Ability> owned = owned(player);

		for (Ability skill : skills) {
			// Walks the prerequisite chain up to the root, where prerequisite returns null.
			for (Ability s = skill; s != null; s = SkillTree.prerequisite(s)) owned.add(s);
			// Also own the ability it requires, when that is a skill.
			if (skill.requires() != null && SkillTree.isSkill(skill.requires())) owned.add(skill.requires());
		}

		changed(player);
	}

	public void revoke(ServerPlayer player, Set<Ability> skills) {
		Set<Ability> owned = owned(player);
		owned.removeAll(skills);

		// Drop, until none is left, every skill that is missing something it needs.
		for (boolean removed = true; removed; removed = owned.removeIf(skill -> SkillTree.missing(skill, owned) != null));

		changed(player);
	}

	/** After a change in what he owns: save, and refresh his abilities at once. */
	private void changed(ServerPlayer player) {
		save(AbilityRules.serverOf(player));
		PlayerAbilities.refresh(player);
	}

	/**
	 * Send this player his whole skill state, but only if it differs from what was last sent: this runs
	 * on every refresh.
	 */
	public static void sync(ServerPlayer player) {
		// Copies, not the live sets. If the live sets were stored in sent, later changes would
		// also change the stored payload, so the next comparison would always be equal.
		SkillsPayload now = new SkillsPayload(
				AbilityRules.INSTANCE.skillTree(AbilityRules.serverOf(player)),
				copy(INSTANCE.owned(player)),
				new TreeSet<>(INSTANCE.forms(player))
		);

		// On the first call there is no record, so the payload is always sent.
		if (now.equals(INSTANCE.sent.get(player.getUUID()))) return;

		INSTANCE.sent.put(player.getUUID(), now);

		JallaRexNetwork.sendToPlayer(player, now);
	}

	/** An independent copy, so later changes to the owned set do not reach the payload. */
	private static Set<Ability> copy(Set<Ability> owned) {
		Set<Ability> copy = EnumSet.noneOf(Ability.class);
		copy.addAll(owned);
		return copy;
	}

	/** He leaves: forget what he was last sent, so a relog sends everything again. */
	public static void onLoggedOut(ServerPlayer player) {
		INSTANCE.sent.remove(player.getUUID());
	}

	/* -- File, next to the level. -- */

	private void load(MinecraftServer server) {
		if (this.server == server) return;
		this.server = server;
		loadFailed = false;
		owned.clear();
		forms.clear();
		// Clearing sent makes every player receive his full state again on this level.
		sent.clear();

		Path path = path(server);
		if (!Files.isRegularFile(path)) return;

		try {
			JsonObject json = GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), JsonObject.class);
			// With no "players" object, the forms are not read either.
			JsonObject players = json != null ? json.getAsJsonObject("players") : null;
			if (players == null) return;

			for (Map.Entry<String, JsonElement> entry : players.entrySet()) {
				Set<Ability> skills = EnumSet.noneOf(Ability.class);

				for (JsonElement id : entry.getValue().getAsJsonArray()) {
					Ability ability = Ability.byId(id.getAsString());

					// Abilities that are not skills are dropped with the same warning as unknown
					// ids.
					if (ability != null && SkillTree.isSkill(ability)) {
						skills.add(ability);
					} else {
						LOGGER.warn("Unknown skill '{}' in {}", id.getAsString(), FILE);
					}
				}

				// A key that is not a UUID throws IllegalArgumentException. Players read before
				// the failure stay loaded.
				owned.put(UUID.fromString(entry.getKey()), skills);
			}

			JsonObject mobs = json.getAsJsonObject("forms");

			if (mobs != null) {
				for (Map.Entry<String, JsonElement> entry : mobs.entrySet()) {
					Set<String> learned = new TreeSet<>();

					for (JsonElement id : entry.getValue().getAsJsonArray()) {
						learned.add(id.getAsString());
					}

					forms.put(UUID.fromString(entry.getKey()), learned);
				}
			}
		} catch (IOException | RuntimeException e) {
			loadFailed = true;
			LOGGER.error("Could not read {}, it will not be saved over until the next load", path, e);
		}
	}

	private void save(MinecraftServer server) {
		if (loadFailed) {
			LOGGER.error("Not saving {}: it could not be read when loaded", FILE);
			return;
		}

		JsonObject players = new JsonObject();

		for (Map.Entry<UUID, Set<Ability>> entry : owned.entrySet()) {
			// Empty sets are left out, so only players with something bought or learned are
			// written.
			if (entry.getValue().isEmpty()) continue;

			JsonArray skills = new JsonArray();
			for (Ability ability : entry.getValue()) skills.add(ability.id());

			players.add(entry.getKey().toString(), skills);
		}

		JsonObject forms = new JsonObject();

		for (Map.Entry<UUID, Set<String>> entry : this.forms.entrySet()) {
			if (entry.getValue().isEmpty()) continue;

			JsonArray ids = new JsonArray();
			for (String id : entry.getValue()) ids.add(id);

			forms.add(entry.getKey().toString(), ids);
		}

		JsonObject json = new JsonObject();
		json.add("players", players);
		json.add("forms", forms);

		try {
			// The whole file is rewritten, for every player, on each change.
			Files.writeString(path(server), GSON.toJson(json), StandardCharsets.UTF_8);
		} catch (IOException e) {
			LOGGER.error("Could not save {}", FILE, e);
		}
	}

	private static Path path(MinecraftServer server) {
		return server.getWorldPath(LevelResource.ROOT).resolve(FILE);
	}
}
