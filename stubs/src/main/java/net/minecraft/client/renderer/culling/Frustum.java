// Stand-in for the host class net.minecraft.client.renderer.culling.Frustum: not rebuilt; only what the mod calls.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

// The stand-in draws no pixels, so it culls nothing: every box is in view.
public class Frustum {
    public boolean isVisible(AABB box) {
        return true;
    }
}
