// Stand-in for the host class net.minecraft.world.item.ItemStack: not rebuilt; only what the mod calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    // The item's registry id and the count; an empty stack is a bare 0. Components do not travel.
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ItemStack decode(RegistryFriendlyByteBuf buf) {
            int count = buf.readVarInt();
            if (count <= 0) return EMPTY;
            Item item = BuiltInRegistries.ITEM.byId(buf.readVarInt());
            return item == null ? EMPTY : new ItemStack(item, count);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, ItemStack stack) {
            if (stack.isEmpty()) {
                buf.writeVarInt(0);
            } else {
                buf.writeVarInt(stack.count);
                buf.writeVarInt(BuiltInRegistries.ITEM.getId(stack.item));
            }
        }
    };

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
        this.components = new HashMap<>(item.components());
    }

    public ItemStack(Item item) {
        this(item, 1);
    }

    // The item that places the block (an empty stack when it has none).
    public ItemStack(Block block) {
        this(Item.byBlock(block));
    }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public int getCount() { return isEmpty() ? 0 : count; }

    public boolean isEmpty() { return item == Items.AIR || count <= 0; }

    public boolean is(Item item) { return getItem() == item; }

    public boolean is(TagKey<Item> tag) { return tag.contains(getItem()); }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) { return (T) components.get(type); }

    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }

    /**
     * The game's set returns the component's previous value; this stub returns nothing.
     */
    public <T> void set(DataComponentType<T> type, @Nullable T value) {
        if (value == null) components.remove(type); else components.put(type, value);
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.components.clear();
        copy.components.putAll(components);
        return copy;
    }

    @Override
    public String toString() { return getCount() + " " + getItem(); }
}
