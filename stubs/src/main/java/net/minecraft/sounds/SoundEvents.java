// Stand-in for the host class net.minecraft.sounds.SoundEvents: not rebuilt; only what the mod calls.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public class SoundEvents {
    public static final SoundEvent ARMADILLO_ROLL = register("armadillo_roll");
    public static final SoundEvent ARMADILLO_UNROLL_FINISH = register("armadillo_unroll_finish");
    public static final SoundEvent BLAZE_SHOOT = register("blaze_shoot");
    public static final SoundEvent BOAT_PADDLE_WATER = register("boat_paddle_water");
    public static final SoundEvent BOOK_PAGE_TURN = register("book_page_turn");
    public static final SoundEvent BREEZE_SHOOT = register("breeze_shoot");
    public static final SoundEvent BUCKET_EMPTY = register("bucket_empty");
    public static final SoundEvent BUCKET_FILL = register("bucket_fill");
    public static final SoundEvent CAMEL_DASH = register("camel_dash");
    public static final SoundEvent CHICKEN_EGG = register("chicken_egg");
    public static final SoundEvent CREEPER_PRIMED = register("creeper_primed");
    public static final SoundEvent CROSSBOW_SHOOT = register("crossbow_shoot");
    public static final SoundEvent DROWNED_SHOOT = register("drowned_shoot");
    public static final SoundEvent ELDER_GUARDIAN_CURSE = register("elder_guardian_curse");
    public static final SoundEvent ENDERMAN_TELEPORT = register("enderman_teleport");
    public static final SoundEvent EVOKER_CAST_SPELL = register("evoker_cast_spell");
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = register("experience_orb_pickup");
    public static final SoundEvent GHAST_SHOOT = register("ghast_shoot");
    public static final SoundEvent GHAST_WARN = register("ghast_warn");
    public static final SoundEvent GLOW_SQUID_SQUIRT = register("glow_squid_squirt");
    public static final SoundEvent GOAT_PREPARE_RAM = register("goat_prepare_ram");
    public static final SoundEvent GOAT_RAM_IMPACT = register("goat_ram_impact");
    public static final SoundEvent GUARDIAN_ATTACK = register("guardian_attack");
    public static final SoundEvent ILLUSIONER_MIRROR_MOVE = register("illusioner_mirror_move");
    public static final SoundEvent LLAMA_SPIT = register("llama_spit");
    public static final SoundEvent NAUTILUS_DASH = register("nautilus_dash");
    public static final SoundEvent PARROT_IMITATE_BLAZE = register("parrot_imitate_blaze");
    public static final SoundEvent PARROT_IMITATE_CREEPER = register("parrot_imitate_creeper");
    public static final SoundEvent PARROT_IMITATE_ENDERMITE = register("parrot_imitate_endermite");
    public static final SoundEvent PARROT_IMITATE_EVOKER = register("parrot_imitate_evoker");
    public static final SoundEvent PARROT_IMITATE_GHAST = register("parrot_imitate_ghast");
    public static final SoundEvent PARROT_IMITATE_HUSK = register("parrot_imitate_husk");
    public static final SoundEvent PARROT_IMITATE_PHANTOM = register("parrot_imitate_phantom");
    public static final SoundEvent PARROT_IMITATE_PILLAGER = register("parrot_imitate_pillager");
    public static final SoundEvent PARROT_IMITATE_RAVAGER = register("parrot_imitate_ravager");
    public static final SoundEvent PARROT_IMITATE_SKELETON = register("parrot_imitate_skeleton");
    public static final SoundEvent PARROT_IMITATE_SLIME = register("parrot_imitate_slime");
    public static final SoundEvent PARROT_IMITATE_SPIDER = register("parrot_imitate_spider");
    public static final SoundEvent PARROT_IMITATE_VINDICATOR = register("parrot_imitate_vindicator");
    public static final SoundEvent PARROT_IMITATE_WARDEN = register("parrot_imitate_warden");
    public static final SoundEvent PARROT_IMITATE_WITCH = register("parrot_imitate_witch");
    public static final SoundEvent PARROT_IMITATE_WITHER = register("parrot_imitate_wither");
    public static final SoundEvent PARROT_IMITATE_ZOMBIE = register("parrot_imitate_zombie");
    public static final SoundEvent PLAYER_LEVELUP = register("player_levelup");
    public static final SoundEvent PUFFER_FISH_BLOW_OUT = register("puffer_fish_blow_out");
    public static final SoundEvent PUFFER_FISH_BLOW_UP = register("puffer_fish_blow_up");
    public static final SoundEvent PUFFER_FISH_STING = register("puffer_fish_sting");
    public static final SoundEvent RAVAGER_ROAR = register("ravager_roar");
    public static final SoundEvent SHULKER_SHOOT = register("shulker_shoot");
    public static final SoundEvent SKELETON_SHOOT = register("skeleton_shoot");
    public static final SoundEvent SNIFFER_DIGGING = register("sniffer_digging");
    public static final SoundEvent SNIFFER_DROP_SEED = register("sniffer_drop_seed");
    public static final SoundEvent SNOW_GOLEM_SHOOT = register("snow_golem_shoot");
    public static final SoundEvent SQUID_SQUIRT = register("squid_squirt");
    public static final SoundEvent WANDERING_TRADER_DRINK_POTION = register("wandering_trader_drink_potion");
    public static final SoundEvent WARDEN_SONIC_BOOM = register("warden_sonic_boom");
    public static final SoundEvent WARDEN_SONIC_CHARGE = register("warden_sonic_charge");
    public static final SoundEvent WITCH_THROW = register("witch_throw");
    public static final SoundEvent WITHER_SHOOT = register("wither_shoot");
    public static final SoundEvent ZOMBIE_NAUTILUS_DASH = register("zombie_nautilus_dash");
    public static final Holder<SoundEvent> NOTE_BLOCK_BASS = Holder.direct(register("note_block_bass"));
    public static final Holder<SoundEvent> UI_BUTTON_CLICK = Holder.direct(register("ui_button_click"));

    /**
     * Nothing is entered into a registry here. The game registers each sound event in its
     * sound-event registry, and its two Holder fields are registry references rather than direct
     * holders.
     */
    private static SoundEvent register(String path) {
        return SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath("minecraft", path));
    }
}
