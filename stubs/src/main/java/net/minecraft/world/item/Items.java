// Stand-in for the host class net.minecraft.world.item.Items: not rebuilt; only what the mod calls.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Blocks;

// Air comes first, so it has id 0.
public class Items {
    /**
     * Only the items listed here are registered, so their numeric ids follow this order and differ
     * from Minecraft's, where every vanilla item is registered.
     */
    public static final Item AIR = register("air", new Item());
    public static final Item ARMOR_STAND = register("armor_stand", new Item());
    public static final Item ARROW = register("arrow", new Item());
    public static final Item BEACON = register("beacon", new Item());
    public static final Item BOOK = register("book", new Item());
    public static final Item CARVED_PUMPKIN = register("carved_pumpkin", new Item());
    public static final Item CHORUS_FRUIT = register("chorus_fruit", new Item());
    public static final Item CREEPER_HEAD = register("creeper_head", new Item());
    public static final Item EGG = register("egg", new Item());
    /**
     * Only the glider component is set, while Minecraft's elytra also carries others, such as its
     * durability and chest slot.
     */
    public static final Item ELYTRA = register("elytra", new Item().component(DataComponents.GLIDER, true));
    public static final Item ENDER_PEARL = register("ender_pearl", new Item());
    public static final Item EXPERIENCE_BOTTLE = register("experience_bottle", new Item());
    public static final Item FEATHER = register("feather", new Item());
    public static final Item FIREWORK_ROCKET = register("firework_rocket", new Item());
    public static final Item GRASS_BLOCK = register("grass_block", new BlockItem(Blocks.GRASS_BLOCK));
    public static final Item HAY_BLOCK = register("hay_block", new Item());
    public static final Item IRON_BARS = register("iron_bars", new Item());
    public static final Item LEATHER_BOOTS = register("leather_boots", new Item());
    public static final Item MAGMA_CREAM = register("magma_cream", new Item());
    public static final Item MAP = register("map", new Item());
    public static final Item OAK_BOAT = register("oak_boat", new Item());
    public static final Item PITCHER_POD = register("pitcher_pod", new Item());
    public static final Item SHIELD = register("shield", new Item());
    public static final Item SLIME_BLOCK = register("slime_block", new Item());
    public static final Item SNOWBALL = register("snowball", new Item());
    public static final Item SPIDER_EYE = register("spider_eye", new Item());
    public static final Item SPLASH_POTION = register("splash_potion", new Item());
    public static final Item STICKY_PISTON = register("sticky_piston", new Item());
    public static final Item SUGAR = register("sugar", new Item());
    public static final Item TNT = register("tnt", new Item());
    public static final Item TORCHFLOWER_SEEDS = register("torchflower_seeds", new Item());
    public static final Item TRIDENT = register("trident", new TridentItem());
    public static final Item TROPICAL_FISH = register("tropical_fish", new Item());
    public static final Item VINE = register("vine", new Item());
    public static final Item WATER_BUCKET = register("water_bucket", new Item());
    public static final Item WET_SPONGE = register("wet_sponge", new Item());
    public static final Item WITHER_ROSE = register("wither_rose", new Item());
    public static final Item ZOMBIE_HEAD = register("zombie_head", new Item());

    private static Item register(String path, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, Identifier.fromNamespaceAndPath("minecraft", path), item);
    }

    // Loads the constants above into the registry.
    public static void bootstrap() {}
}
