/*
 * Builds the admin command tree and sends each branch to its own handler. The skill-tree switch
 * goes to AbilityRules, while skill and form changes go to SkillProgress for every selected
 * player. Each handler reports through sendSuccess or sendFailure and returns the number of
 * targets, or 0 when it refuses. The form branch uses the same imitable test as forms taken in
 * game, so the command cannot teach a form that play could not reach.
 */
package fr.jallarex.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fr.jallarex.ability.Ability;
import fr.jallarex.ability.SkillTree;
import fr.jallarex.power.MobTraits;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.EntityType;

import org.jetbrains.annotations.Nullable;

/**
 * The {@code /jallarex} command, for the admins:
 *
 * <ul>
 *   <li>{@code skilltree <true|false>} turns the skill tree on or off, keeping the ability rules;</li>
 *   <li>{@code skills <targets> grant|revoke all|<skill>} gives or takes skills at no cost;</li>
 *   <li>{@code forms <targets> learn|forget all|<entity id>} teaches or forgets mob forms. A bare
 *       name means {@code minecraft:}, and only a type {@link MobTraits#imitable} accepts is a form.</li>
 * </ul>
 */
public final class JallaRexCommand {

	private JallaRexCommand() {}

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		// The admin check sits on the root node, so no branch can run without it. The targets
		// argument takes player selectors only.
		dispatcher.register(Commands.literal("jallarex")
				.requires(JallaRexCommand::isAdmin)
				.then(Commands.literal("skilltree")
						.then(Commands.argument("enabled", BoolArgumentType.bool())
								.executes(context -> skillTree(context.getSource(),
										BoolArgumentType.getBool(context, "enabled")))))
				.then(Commands.literal("skills")
						.then(Commands.argument("targets", EntityArgument.players())
								.then(skills("grant", true))
								.then(skills("revoke", false))))
				.then(Commands.literal("forms")
						.then(Commands.argument("targets", EntityArgument.players())
								.then(forms("learn", true))
								.then(forms("forget", false)))));
	}

	/**
	 * The same people as {@link AbilityRules#isAdmin}: a gamemaster, or the owner of a single-player
	 * world. A source without a player, such as the console, needs the permission itself.
	 */
	private static boolean isAdmin(CommandSourceStack source) {
		// The permission is checked first. If that fails and the source has a player, AbilityRules
		// decides for that player; because && binds tighter than ||, getPlayer must be non-null
		// before that check runs.
		return source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)
				|| source.getPlayer() != null && AbilityRules.isAdmin(source.getPlayer());
	}

	private static int skillTree(CommandSourceStack source, boolean enabled) {
		MinecraftServer server = source.getServer();
		// The current rules are passed back unchanged, so only the tree switch moves.
		AbilityRules.INSTANCE.set(server, AbilityRules.INSTANCE.rules(server), enabled);
		// The true flag also broadcasts the notice beyond the command's source.
		source.sendSuccess(() -> Component.translatable(
				enabled ? "jallarex.command.skilltree.on" : "jallarex.command.skilltree.off"), true);
		// Returns 1 every time, whether or not the switch actually changed.
		return 1;
	}

	/** {@code grant|revoke}, then {@code all} or one skill id. */
	private static LiteralArgumentBuilder<CommandSourceStack> skills(String name, boolean grant) {
		// The literal "all" is tried before the skill argument, so no skill can be called "all".
		return Commands.literal(name)
				.then(Commands.literal("all")
						.executes(context -> skills(context, grant, null)))
				.then(Commands.argument("skill", StringArgumentType.word())
						.executes(context -> skills(context, grant, StringArgumentType.getString(context, "skill"))));
	}

	/** Gives or takes {@code id}, or every skill when it is null. */
	private static int skills(CommandContext<CommandSourceStack> context, boolean grant, @Nullable String id)
			throws CommandSyntaxException {
		CommandSourceStack source = context.getSource();
		// An EnumSet collapses duplicates and keeps the skills in enum order.
		Set<Ability> skills = EnumSet.noneOf(Ability.class);
		Component what;

		if (id == null) {
			// Only skills the tree lists are added, so the all form never touches other abilities.
			skills.addAll(SkillTree.skills());
			what = Component.translatable("jallarex.command.all_skills");
		} else {
			Ability skill = Ability.byId(id);
			// Abilities that are not skills, such as the branch roots, are refused like unknown ids.
			if (skill == null || !SkillTree.isSkill(skill)) {
				source.sendFailure(Component.translatable("jallarex.command.unknown_skill", id));
				return 0;
			}
			skills.add(skill);
			what = Component.translatable(skill.nameKey());
		}

		// Resolved only after the skill id has passed, so a bad id fails without touching any
		// player. getPlayers can throw, which is why this method declares CommandSyntaxException.
		Collection<ServerPlayer> targets = EntityArgument.getPlayers(context, "targets");
		for (ServerPlayer player : targets) {
			// grant also adds what the skills hang from; revoke also drops what is left hanging.
			if (grant) SkillProgress.INSTANCE.grant(player, skills);
			else SkillProgress.INSTANCE.revoke(player, skills);
		}

		source.sendSuccess(() -> Component.translatable(
				grant ? "jallarex.command.skills.granted" : "jallarex.command.skills.revoked",
				what, targets.size()), true);
		// Counts targets, not skills that changed. Three targets give 3 even if some of them
		// already had, or already lacked, every skill.
		return targets.size();
	}

	/** {@code learn|forget}, then {@code all} or one entity type id. */
	private static LiteralArgumentBuilder<CommandSourceStack> forms(String name, boolean learn) {
		return Commands.literal(name)
				.then(Commands.literal("all")
						.executes(context -> forms(context, learn, null)))
				.then(Commands.argument("entity", IdentifierArgument.id())
						.executes(context -> forms(context, learn, IdentifierArgument.getId(context, "entity"))));
	}

	/** Learns or forgets the form of {@code id}, or every form when it is null. */
	private static int forms(CommandContext<CommandSourceStack> context, boolean learn, @Nullable Identifier id)
			throws CommandSyntaxException {
		CommandSourceStack source = context.getSource();
		// Resolved up front, so both all branches reach every target without any id check.
		Collection<ServerPlayer> targets = EntityArgument.getPlayers(context, "targets");

		if (id == null) {
			if (learn) {
				// Every type that passes the same test as a form taken in game; null stands for
				// forgetting all.
				Set<String> all = new TreeSet<>();
				// Scans the whole entity registry. The TreeSet keeps the form ids sorted and free
				// of duplicates.
				BuiltInRegistries.ENTITY_TYPE.stream()
						.filter(type -> MobTraits.imitable(type, source.getLevel()))
						.forEach(type -> all.add(SkillProgress.formId(type)));
				// Every player gets the same set. In the message, all.size() counts forms and
				// targets.size() counts players, so 40 forms taught to 2 players reports 40 and 2.
				for (ServerPlayer player : targets) SkillProgress.INSTANCE.learn(player, all);
				source.sendSuccess(() -> Component.translatable("jallarex.command.forms.learned_all",
						all.size(), targets.size()), true);
			} else {
				for (ServerPlayer player : targets) SkillProgress.INSTANCE.forget(player, null);
				source.sendSuccess(() -> Component.translatable("jallarex.command.forms.forgot_all",
						targets.size()), true);
			}
			// Both all branches return the number of targets.
			return targets.size();
		}

		// The registry is searched by id text, the form the learned forms are stored in.
		EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.stream()
				.filter(t -> SkillProgress.formId(t).equals(id.toString()))
				.findFirst().orElse(null);
		// The lookup above goes through every registered type in turn. An id that matches none is
		// refused here, before any player is touched.
		if (type == null) {
			source.sendFailure(Component.translatable("jallarex.command.unknown_entity", id.toString()));
			return 0;
		}
		// Forgetting is checked too: a type that is not a form can never have been learned.
		if (!MobTraits.imitable(type, source.getLevel())) {
			source.sendFailure(Component.translatable("jallarex.command.not_a_mob", id.toString()));
			return 0;
		}

		// A one-element set, so learning or forgetting one form uses the same set-based calls as
		// the all branches.
		Set<String> ids = Set.of(SkillProgress.formId(type));
		for (ServerPlayer player : targets) {
			if (learn) SkillProgress.INSTANCE.learn(player, ids);
			else SkillProgress.INSTANCE.forget(player, ids);
		}

		source.sendSuccess(() -> Component.translatable(
				learn ? "jallarex.command.forms.learned" : "jallarex.command.forms.forgot",
				type.getDescription(), targets.size()), true);
		// Counts targets, not forms that actually changed.
		return targets.size();
	}
}
