// Stand-in for the host class net.minecraft.core.particles.SimpleParticleType: not rebuilt; only what the mod calls.
package net.minecraft.core.particles;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    public SimpleParticleType(String path) {
        super(path);
    }

    @Override
    public SimpleParticleType getType() { return this; }
}
