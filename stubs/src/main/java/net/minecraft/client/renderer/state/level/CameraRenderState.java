// Stand-in for the host class net.minecraft.client.renderer.state.level.CameraRenderState: not rebuilt; only what the mod calls.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;

public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
}
