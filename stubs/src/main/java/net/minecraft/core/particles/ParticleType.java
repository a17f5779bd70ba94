// Stand-in for the host class net.minecraft.core.particles.ParticleType: not rebuilt; only what the mod calls.
package net.minecraft.core.particles;

import net.minecraft.resources.Identifier;

public class ParticleType<T extends ParticleOptions> {
    private final Identifier id;

    public ParticleType(String path) {
        this.id = Identifier.fromNamespaceAndPath("minecraft", path);
    }

    public Identifier id() { return id; }

    @Override
    public String toString() { return id.toString(); }
}
