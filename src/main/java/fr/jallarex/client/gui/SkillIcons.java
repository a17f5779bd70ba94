/*
 * Maps each skill and each skill-tree branch to the item stack drawn as its icon. Both enum-keyed
 * maps are filled once by the static initializer when the class loads. After that, the two lookups
 * only read them, so every caller gets the same stored stacks.
 */
package fr.jallarex.client.gui;

import fr.jallarex.ability.Ability;
import fr.jallarex.ability.SkillTree;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Icons drawn for the skill tree's skills and branches. A skill without an icon of its own draws as
 * a book. */
final class SkillIcons {
    /**
     * Keyed by skill; any skill not put in the initializer below falls back to the book in the
     * skill lookup.
     */
    private static final Map<Ability, ItemStack> SKILLS = new EnumMap<>(Ability.class);
    /**
     * Keyed by branch and filled directly, without the helper.
     */
    private static final Map<SkillTree.Branch, ItemStack> BRANCHES = new EnumMap<>(SkillTree.Branch.class);

    private SkillIcons() {
    }

    /**
     * Wraps the item in a new stack, so each skill holds its own stack instance.
     */
    private static void put(Ability skill, Item icon) {
        SKILLS.put(skill, new ItemStack(icon));
    }

    static {
        put(Ability.CUBE, Items.SLIME_BLOCK);
        put(Ability.BLOCK, Items.GRASS_BLOCK);
        put(Ability.WATER_SOURCE, Items.WATER_BUCKET);
        put(Ability.BOAT, Items.OAK_BOAT);
        put(Ability.WINGS, Items.ELYTRA);
        put(Ability.ASCENSION, Items.BEACON);
        put(Ability.MOB, Items.CREEPER_HEAD);
        put(Ability.MOB_SPEED, Items.SUGAR);
        put(Ability.MOB_SWIM, Items.TROPICAL_FISH);
        put(Ability.MOB_CLIMB, Items.SPIDER_EYE);
        put(Ability.MOB_RESIST, Items.MAGMA_CREAM);
        put(Ability.MOB_DISGUISE, Items.CARVED_PUMPKIN);
        put(Ability.MOB_FLIGHT, Items.FEATHER);
        put(Ability.MOB_SPECIAL, Items.ENDER_PEARL);
        put(Ability.SQUEEZE, Items.IRON_BARS);
        put(Ability.CLIMB, Items.VINE);
        put(Ability.TRANSFER, Items.CHORUS_FRUIT);
        put(Ability.CARRY_BLOCK, Items.STICKY_PISTON);
        put(Ability.CARRY_WATER, Items.WET_SPONGE);
        put(Ability.SMOTHER, Items.WITHER_ROSE);
        put(Ability.FALLS, Items.HAY_BLOCK);
        put(Ability.PROJECTILES, Items.ARROW);
        put(Ability.EXPLOSIONS, Items.TNT);

        BRANCHES.put(SkillTree.Branch.FORMS, new ItemStack(Items.ARMOR_STAND));
        BRANCHES.put(SkillTree.Branch.MOB, new ItemStack(Items.ZOMBIE_HEAD));
        BRANCHES.put(SkillTree.Branch.MOVEMENT, new ItemStack(Items.LEATHER_BOOTS));
        BRANCHES.put(SkillTree.Branch.WORLD, new ItemStack(Items.MAP));
        BRANCHES.put(SkillTree.Branch.PROTECTION, new ItemStack(Items.SHIELD));
    }

    static ItemStack of(Ability skill) {
        // A miss builds a new book stack on every call. A hit returns the stored stack itself, so
        // changing it would change that skill's icon everywhere.
        return SKILLS.getOrDefault(skill, new ItemStack(Items.BOOK));
    }

    static ItemStack of(SkillTree.Branch branch) {
        // Unlike the skill lookup there is no fallback: a branch not put in the initializer yields
        // null.
        return BRANCHES.get(branch);
    }
}
