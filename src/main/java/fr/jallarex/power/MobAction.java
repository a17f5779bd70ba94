package fr.jallarex.power;

import fr.jallarex.network.MobForm;

import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The special power a mob form has, with how it aims, how far it reaches
 * and how long it takes to come round again.
 */
public enum MobAction {
    /** Mobs that teleport blink to the spot looked at. */
    TELEPORT(Aim.SPOT, 32, 10),

    /** Blazes shoot fireballs. */
    FIREBALLS(Aim.LOOK, 0, 60),

    /** Ghasts shoot a fireball. */
    GHAST_FIREBALL(Aim.LOOK, 0, 40),

    /** Withers shoot skulls. */
    WITHER_SKULL(Aim.LOOK, 0, 20),

    /** A mob holding a bow shoots an arrow. */
    ARROW(Aim.LOOK, 0, 20),

    /** A mob holding a crossbow shoots a bolt. */
    BOLT(Aim.LOOK, 0, 25),

    /** A mob holding a trident throws it. */
    TRIDENT(Aim.LOOK, 0, 40),

    /** Llamas spit. */
    SPIT(Aim.LOOK, 0, 40),

    /**
     * Snow golems throw a snowball.
     */
    SNOWBALL(Aim.LOOK, 0, 20),

    /** Witches throw a potion. */
    POTION(Aim.LOOK, 0, 60),

    /** Breezes shoot a wind charge. */
    WIND_CHARGE(Aim.LOOK, 0, 10),

    /** Shulkers shoot a bullet at an entity. */
    BULLET(Aim.ENTITY, 32, 20),

    /** Creepers explode. */
    EXPLODE(Aim.NONE, 0, 40),

    /** Wardens fire a sonic boom. */
    SONIC_BOOM(Aim.LOOK, 0, 60),

    /** Evokers summon fangs. */
    FANGS(Aim.LOOK, 0, 100),

    /** Guardians aim their beam at an entity. */
    BEAM(Aim.ENTITY, 16, 60),

    /** Ravagers roar. */
    ROAR(Aim.NONE, 0, 60),

    /** Goats ram. */
    RAM(Aim.NONE, 0, 60),

    /** Camels dash. */
    DASH(Aim.NONE, 0, 55),

    /** Nautili dash through the water. */
    SWIM_DASH(Aim.NONE, 0, 40),

    /** Armadillos roll up, a pose toggled on and off. */
    ROLL_UP(Aim.NONE, 0, 10),

    /** Pufferfish puff up, a pose toggled on and off. */
    PUFF_UP(Aim.NONE, 0, 10),

    /** Squids squirt ink. */
    INK(Aim.NONE, 0, 40),

    /** Wandering traders turn invisible. */
    INVISIBILITY(Aim.NONE, 0, 1200),

    /** Chickens lay eggs. */
    LAY_EGG(Aim.NONE, 0, 6000),

    /** Sheep graze the block looked at. */
    GRAZE(Aim.BLOCK, 4.5, 40),

    /** Sniffers dig at the block looked at. */
    DIG(Aim.BLOCK, 4.5, 9600),

    /** Parrots mimic a sound. */
    MIMIC(Aim.NONE, 0, 20);

    /** How a power picks its target. */
    public enum Aim {
        /** It needs no target. */
        NONE,
        /** It fires where you are looking. */
        LOOK,
        /** It works at the spot you looked at. */
        SPOT,
        /** It works on the block you looked at. */
        BLOCK,
        /** It needs an entity as a mark. */
        ENTITY
    }

    /** How the power aims. */
    public final Aim aim;
    /** How far the target may be, for SPOT, BLOCK and ENTITY aims. */
    public final double range;

    /** How long after until the power comes round again, in game ticks. */
    public final int cooldown;

    /**
     * The range is only read for SPOT, BLOCK and ENTITY aims, so LOOK and NONE powers pass 0.
     * Cooldowns are in ticks. At 20 ticks a second, INVISIBILITY's 1200 is one minute, LAY_EGG's
     * 6000 is five minutes and DIG's 9600 is eight.
     */
    MobAction(Aim aim, double range, int cooldown) {
        this.aim = aim;
        this.range = range;
        this.cooldown = cooldown;
    }

    /** The lowercase name of the action. */
    public String id() {
        // Locale.ROOT keeps the lowercasing the same on every system locale, so SONIC_BOOM always
        // becomes "sonic_boom".
        return name().toLowerCase(Locale.ROOT);
    }

    /** Whether the power toggles a pose on and off. */
    public boolean toggles() {
        return this == ROLL_UP || this == PUFF_UP;
    }

    /** The action with this ordinal, or null if it is out of range. */
    public static @Nullable MobAction byId(int id) {
        // Ids are ordinals, and numbers arriving in payloads are read this way. Reordering or
        // inserting constants changes which power a number means.
        return id >= 0 && id < VALUES.length ? VALUES[id] : null;
    }
    /**
     * values() returns a new array on every call, so one copy is kept for lookups.
     */
    private static final MobAction[] VALUES = MobAction.values();

    /** The power this mob form has, or null if it has none. */
    public static @Nullable MobAction of(MobForm form, Level level) {
        // A form that teleports gets TELEPORT, even if the table or its held weapon would give it
        // something else.
        if (MobTraits.of(form.type(), level).teleports()) {
            return TELEPORT;
        }

        // Vanilla mobs with a power of their own.
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(form.type());
        // Only the minecraft namespace is looked up, so a modded type with a matching path falls
        // through to the weapon check.
        if (id != null && id.getNamespace().equals("minecraft")) {
            MobAction action = BY_MOB.get(id.getPath());
            if (action != null) {
                return action;
            }
        }

        // Otherwise the weapon held in the main hand decides.
        ItemStack held = held(form);
        // A bow is checked first, then a crossbow, then a trident.
        if (held.getItem() instanceof BowItem) {
            return ARROW;
        }
        if (held.getItem() instanceof CrossbowItem) {
            return BOLT;
        }
        if (held.getItem() instanceof TridentItem) {
            return TRIDENT;
        }
        return null;
    }

    /** The stack the form holds in its main hand, or empty. */
    public static ItemStack held(MobForm form) {
        // If several entries name the main hand, the first one wins.
        for (MobForm.Equipment equipment : form.equipment()) {
            if (equipment.slot() == EquipmentSlot.MAINHAND) {
                return equipment.stack();
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * The path of a minecraft entity type, so "minecraft:snow_golem" gives "snow_golem". Any other
     * namespace, or an unregistered type, gives an empty string.
     */
    public static String mobId(MobForm form) {
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(form.type());
        return id != null && id.getNamespace().equals("minecraft") ? id.getPath() : "";
    }

    // Vanilla mob paths and the power each one has.
    private static final Map<String, MobAction> BY_MOB = Map.ofEntries(
            Map.entry("blaze", FIREBALLS),
            Map.entry("ghast", GHAST_FIREBALL),
            Map.entry("wither", WITHER_SKULL),
            Map.entry("llama", SPIT),
            Map.entry("trader_llama", SPIT),
            Map.entry("snow_golem", SNOWBALL),
            Map.entry("witch", POTION),
            Map.entry("breeze", WIND_CHARGE),
            Map.entry("shulker", BULLET),
            Map.entry("creeper", EXPLODE),
            Map.entry("warden", SONIC_BOOM),
            Map.entry("evoker", FANGS),
            Map.entry("guardian", BEAM),
            Map.entry("elder_guardian", BEAM),
            Map.entry("ravager", ROAR),
            Map.entry("goat", RAM),
            Map.entry("camel", DASH),
            Map.entry("camel_husk", DASH),
            Map.entry("nautilus", SWIM_DASH),
            Map.entry("zombie_nautilus", SWIM_DASH),
            Map.entry("armadillo", ROLL_UP),
            Map.entry("pufferfish", PUFF_UP),
            Map.entry("squid", INK),
            Map.entry("glow_squid", INK),
            Map.entry("wandering_trader", INVISIBILITY),
            Map.entry("chicken", LAY_EGG),
            Map.entry("sheep", GRAZE),
            Map.entry("sniffer", DIG),
            Map.entry("parrot", MIMIC)
    );
}
