// Stand-in for the host class net.minecraft.client.renderer.entity.state.BoatRenderState: not rebuilt; only what the mod calls.
package net.minecraft.client.renderer.entity.state;

public class BoatRenderState extends EntityRenderState {
}
