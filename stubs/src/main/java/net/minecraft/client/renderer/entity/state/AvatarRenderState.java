// Stand-in for the host class net.minecraft.client.renderer.entity.state.AvatarRenderState: not rebuilt; only what the mod calls.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public class AvatarRenderState extends EntityRenderState {
    public int id;
    public Identifier skin;
    public ItemStack rightHandItem = ItemStack.EMPTY;
    public ItemStack leftHandItem = ItemStack.EMPTY;
}
