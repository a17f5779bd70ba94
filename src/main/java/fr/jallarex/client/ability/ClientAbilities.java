package fr.jallarex.client.ability;

import fr.jallarex.ability.Ability;
import fr.jallarex.ability.AbilitySet;
import fr.jallarex.ability.SkillTree;
import fr.jallarex.client.Hud;
import fr.jallarex.network.AbilityRulesPayload;
import fr.jallarex.network.BuySkillPayload;
import fr.jallarex.network.EditAbilityRulesPayload;
import fr.jallarex.network.PlayerAbilitiesPayload;
import fr.jallarex.network.SkillsPayload;
import fr.jallarex.network.JallaRexNetwork;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * The client's view of abilities: for each player its {@link AbilitySet} as synced by the server,
 * the server rules ({@link #rules}), and the owner's admin and skill-tree status. When the skill
 * tree applies ({@link #skillTreeApplies}, on and the player neither in creative nor spectator),
 * the skills owned and the forms unlocked decide what the player may do.
 */
public final class ClientAbilities {

    private ClientAbilities() {
    }

    /**
     * Keyed by entity id. Entries leave only on reset, so a player who is gone keeps their last
     * set until then.
     */
    private static final Map<Integer, AbilitySet> PLAYERS = new ConcurrentHashMap<>();
    private static AbilitySet rules = AbilitySet.ALL;
    private static boolean admin;
    private static boolean skillTree;
    /**
     * Replaced by a fresh set on each update, never cleared in place, so a view from owned() taken
     * earlier keeps the contents it showed.
     */
    private static Set<Ability> owned = EnumSet.noneOf(Ability.class);
    private static Set<String> forms = Set.of();
    private static int skillsVersion;

    /** The set of a player in the world, {@link AbilitySet#ALL} if the mod is absent server-side or the player never synced. */
    public static AbilitySet of(Player player) {
        // Without the mod on the server, every ability reads as allowed, whatever sets were
        // stored.
        if (!JallaRexNetwork.serverHasMod()) return AbilitySet.ALL;
        return PLAYERS.getOrDefault(player.getId(), AbilitySet.ALL);
    }

    /** The server rules, the ones edited in the admin screen. */
    public static AbilitySet rules() {
        return rules;
    }

    /** Whether the owner of the world is an admin, and so allowed to edit the rules. */
    public static boolean admin() {
        return admin && JallaRexNetwork.serverHasMod();
    }

    /** Whether the server has the skill tree on. */
    public static boolean skillTreeOn() {
        return skillTree && JallaRexNetwork.serverHasMod();
    }

    /** Whether the skill tree applies now: on, the player neither in creative nor in spectator. */
    public static boolean skillTreeApplies(@Nullable Player player) {
        return player != null && skillTreeOn() && !player.isCreative() && !player.isSpectator();
    }

    /** What the owner unlocked in the tree. */
    public static Set<Ability> owned() {
        return java.util.Collections.unmodifiableSet(owned);
    }

    /** The entity type ids the owner unlocked in the tree. */
    public static Set<String> forms() {
        return forms;
    }

    /**
     * Whether the player may imitate this entity: always when the skill tree does not apply,
     * otherwise only when its entity type was unlocked.
     */
    public static boolean mayImitate(@Nullable Player player, EntityType<?> type) {
        if (!skillTreeApplies(player)) return true;
        // The registry key as a "namespace:path" string, the form the entries of forms are
        // compared in.
        return forms.contains(BuiltInRegistries.ENTITY_TYPE.getKey(type).toString());
    }

    /** Bumps each time skills are received or reset. */
    public static int skillsVersion() {
        return skillsVersion;
    }

    /** Whether the server rules say an ability can be used, admins excepted. */
    public static boolean allowedByRules(Ability ability) {
        // admin() already requires the mod on the server, so rules are never bypassed without it.
        return admin() || rules.usable(ability);
    }

    public static void onPlayerAbilities(PlayerAbilitiesPayload payload) {
        PLAYERS.put(payload.entityId(), payload.abilities());
    }

    public static void onRules(AbilityRulesPayload payload) {
        rules = payload.rules();
        admin = payload.admin();
        skillTree = payload.skillTree();
    }

    public static void onSkills(SkillsPayload payload) {
        skillTree = payload.enabled();
        // A new set instead of clear(), so that views handed out by owned() before this call keep
        // the old contents.
        owned = EnumSet.noneOf(Ability.class);
        owned.addAll(payload.owned());
        forms = Set.copyOf(payload.forms());
        // Bumped only after owned and forms are replaced.
        skillsVersion++;
    }

    /** Sends edited rules to the server. */
    public static void sendRules(AbilitySet newRules, boolean newSkillTree) {
        JallaRexNetwork.sendToServer(new EditAbilityRulesPayload(newRules, newSkillTree));
    }

    /** Sends a purchase to the server. */
    public static void buy(Ability skill) {
        JallaRexNetwork.sendToServer(new BuySkillPayload(skill.id()));
    }

    /**
     * The check every entry point calls before its gameplay action. If the player may not, an action
     * bar message is shown: the skill to buy in the tree when the tree blocks, neutral otherwise.
     */
    public static boolean check(@Nullable LocalPlayer player, Ability ability) {
        if (player == null) return false;
        if (of(player).usable(ability)) return true;
        Ability locked = lockedSkill(player, ability);
        Hud.actionBar(player, locked != null
                ? Component.translatable("jallarex.msg.ability_locked", Component.translatable(locked.nameKey()))
                : Component.translatable("jallarex.msg.ability_unavailable",
                        Component.translatable(ability.nameKey())));
        return false;
    }

    /**
     * The skill to buy first among {@code ability} and its ancestors: for the first unowned skill of
     * the chain, its earliest unowned prerequisite, or the skill itself when all of them are owned.
     * {@code null} when the skill tree does not apply or no unowned skill is involved.
     */
    private static @Nullable Ability lockedSkill(LocalPlayer player, Ability ability) {
        if (!skillTreeApplies(player)) return null;
        // Walks from the ability up through its parents. Non-skills and owned skills are skipped,
        // and the first unowned skill decides.
        for (Ability a = ability; a != null; a = a.parent()) {
            if (!SkillTree.isSkill(a) || owned.contains(a)) continue;
            Ability first = a;
            // Follows the prerequisites to the root, overwriting first at each unowned one, so the
            // unowned one nearest the root wins. With C needing B and B needing A, all unowned, it
            // returns A; with A owned, B.
            for (Ability p = SkillTree.prerequisite(a); p != null; p = SkillTree.prerequisite(p)) {
                if (!owned.contains(p)) first = p;
            }
            return first;
        }
        return null;
    }

    /** Back to the defaults: every ability, no admin, no skill tree. */
    public static void reset() {
        PLAYERS.clear();
        rules = AbilitySet.ALL;
        admin = false;
        skillTree = false;
        owned = EnumSet.noneOf(Ability.class);
        forms = Set.of();
        // Bumped here too, so a reset reads as a change of skills.
        skillsVersion++;
    }

    /** Whether the pause menu Skin Deep button shows: in game and admin on the server. */
    public static boolean showAdminButton(Minecraft minecraft) {
        return minecraft.player != null && admin();
    }
}
