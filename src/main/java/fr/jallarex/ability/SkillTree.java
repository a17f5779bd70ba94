package fr.jallarex.ability;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/// Which branch each skill belongs to, what it costs, and which skill it rests on.
///
/// Every ability except [`Ability#MOD`] and the depth-2 branch roots is a skill.
public final class SkillTree {

    private SkillTree() {}

    /// One branch of the tree a skill line is priced in.
    public enum Branch {

        FORMS(Ability.FORMS),
        MOB(Ability.MOB),
        MOVEMENT(Ability.MOVEMENT),
        WORLD(Ability.WORLD),
        PROTECTION(Ability.PROTECTION);

        public final Ability root;

        Branch(Ability root) {
            this.root = root;
        }

        /// The first skills of this branch.
        public List<Ability> tops() {
            // MOB is both a skill and the MOB branch root, so that branch starts with MOB itself
            // rather than its children.
            if (root == Ability.MOB) {
                return List.of(Ability.MOB);
            }
            List<Ability> tops = new ArrayList<>();
            for (Ability child : root.children()) {
                if (branchOf(child) == this) {
                    tops.add(child);
                }
            }
            return tops;
        }

        /// Every skill in this branch, in declaration order.
        public List<Ability> skills() {
            List<Ability> skills = new ArrayList<>();
            for (Ability ability : Ability.values()) {
                if (branchOf(ability) == this) {
                    skills.add(ability);
                }
            }
            return skills;
        }
    }

    /// Base cost of each skill; skills not listed cost 10.
    private static final Map<Ability, Integer> BASE = new EnumMap<>(Ability.class);

    static {
        BASE.put(Ability.SWARM, 3);
        BASE.put(Ability.CUBE, 4);
        BASE.put(Ability.BOAT, 6);
        BASE.put(Ability.BLOCK, 6);
        BASE.put(Ability.WATER_SOURCE, 8);
        BASE.put(Ability.WINGS, 6);
        BASE.put(Ability.ASCENSION, 4);
        BASE.put(Ability.MOB, 10);
        BASE.put(Ability.MOB_SPEED, 5);
        BASE.put(Ability.MOB_SWIM, 6);
        BASE.put(Ability.MOB_CLIMB, 7);
        BASE.put(Ability.MOB_RESIST, 8);
        BASE.put(Ability.MOB_DISGUISE, 8);
        BASE.put(Ability.MOB_FLIGHT, 12);
        BASE.put(Ability.MOB_SPECIAL, 14);
        // Movement.
        BASE.put(Ability.SQUEEZE, 5);
        BASE.put(Ability.CLIMB, 8);
        BASE.put(Ability.TRANSFER, 12);
        // World.
        BASE.put(Ability.CARRY_BLOCK, 8);
        BASE.put(Ability.CARRY_WATER, 10);
        BASE.put(Ability.SMOTHER, 12);
        // Protection.
        BASE.put(Ability.FALLS, 5);
        BASE.put(Ability.PROJECTILES, 10);
        BASE.put(Ability.EXPLOSIONS, 12);
    }

    /// Extra cost added for each other skill already owned in the same branch.
    public static final int BRANCH_STEP = 2;

    /// Upper bound on the cost of any skill.
    public static final int MAX_COST = 30;

    /// Whether `ability` is a skill: anything but [`Ability#MOD`] and the branch roots.
    public static boolean isSkill(Ability ability) {
        // Depth 2 is exactly FORMS, MOVEMENT, WORLD and PROTECTION. SWARM (depth 1) and MOB (depth
        // 3) count as skills.
        return ability != Ability.MOD && ability.depth() != 2;
    }

    /// The skill's branch, or `null` for non-skills and for [`Ability#SWARM`].
    @Nullable
    public static Branch branchOf(Ability ability) {
        // SWARM is a skill but belongs to no branch, so it is never priced by branch.
        if (!isSkill(ability) || ability == Ability.SWARM) {
            return null;
        }
        for (Ability a = ability; a != null; a = a.parent()) {
            // MOB is tested before the depth-2 check, so MOB and its children resolve to MOB
            // rather than FORMS.
            if (a == Ability.MOB) {
                return Branch.MOB;
            }
            if (a.depth() == 2) {
                for (Branch branch : Branch.values()) {
                    if (branch.root == a) {
                        return branch;
                    }
                }
            }
        }
        return null;
    }

    /// The nearest ancestor that is a skill, or `null` if there is none.
    @Nullable
    public static Ability prerequisite(Ability skill) {
        // Branch roots are skipped, e.g. CUBE resolves to SWARM, not FORMS. MOB_SPEED resolves to
        // MOB, and SWARM resolves to null because MOD is no skill.
        for (Ability a = skill.parent(); a != null; a = a.parent()) {
            if (isSkill(a)) {
                return a;
            }
        }
        return null;
    }

    /// The child skills whose prerequisite is `skill`.
    public static List<Ability> next(Ability skill) {
        List<Ability> next = new ArrayList<>();
        for (Ability child : skill.children()) {
            // Only direct children are scanned, so next(SWARM) is empty even though CUBE's
            // prerequisite is SWARM.
            if (isSkill(child) && prerequisite(child) == skill) {
                next.add(child);
            }
        }
        return next;
    }

    public static int baseCost(Ability skill) {
        // Every skill has an entry in BASE, so the default of 10 only reaches non-skills.
        return BASE.getOrDefault(skill, 10);
    }

    /// Base cost plus [`#BRANCH_STEP`] for every other owned skill of the same branch,
    /// capped at [`#MAX_COST`].
    public static int cost(Ability skill, Collection<Ability> owned) {
        // Example: TRANSFER (base 12) with SQUEEZE and CLIMB owned costs 12 + 2 × 2 = 16. SWARM
        // has no branch and always costs 3.
        Branch branch = branchOf(skill);
        int bought = 0;
        if (branch != null) {
            for (Ability ability : owned) {
                // The skill itself is excluded, so its price does not change once it is owned.
                if (ability != skill && branchOf(ability) == branch) {
                    bought++;
                }
            }
        }
        return Math.min(MAX_COST, baseCost(skill) + BRANCH_STEP * bought);
    }

    /// The prerequisite or required skill not yet in `owned`, or `null` if nothing is
    /// missing.
    @Nullable
    public static Ability missing(Ability skill, Collection<Ability> owned) {
        Ability prerequisite = prerequisite(skill);
        // The prerequisite is checked first, so when both are missing only it is reported.
        if (prerequisite != null && !owned.contains(prerequisite)) {
            return prerequisite;
        }
        Ability required = skill.requires();
        // A requirement that is not a skill cannot be bought, so it never blocks a purchase here.
        if (required != null && isSkill(required) && !owned.contains(required)) {
            return required;
        }
        return null;
    }

    /// Whether `skill` is a skill not yet in `owned` with nothing missing.
    public static boolean buyable(Ability skill, Collection<Ability> owned) {
        return isSkill(skill) && !owned.contains(skill) && missing(skill, owned) == null;
    }

    /// Every skill, in declaration order.
    public static List<Ability> skills() {
        List<Ability> skills = new ArrayList<>();
        for (Ability ability : Ability.values()) {
            if (isSkill(ability)) {
                skills.add(ability);
            }
        }
        return skills;
    }
}
