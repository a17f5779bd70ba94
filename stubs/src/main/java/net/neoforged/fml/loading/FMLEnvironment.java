// Stand-in for the host class net.neoforged.fml.loading.FMLEnvironment: not rebuilt; only what the mod calls.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    private static Dist dist = Dist.CLIENT;

    public static Dist getDist() { return dist; }

    // Set by the loader before it constructs the mod.
    public static void setDist(Dist value) { dist = value; }
}
