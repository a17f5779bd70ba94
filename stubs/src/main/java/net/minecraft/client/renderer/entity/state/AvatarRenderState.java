// Stand-in for the host class net.minecraft.client.renderer.entity.state.AvatarRenderState: not rebuilt; only what the mod calls.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.resources.Identifier;

public class AvatarRenderState extends EntityRenderState {
    public Identifier skin;
}
