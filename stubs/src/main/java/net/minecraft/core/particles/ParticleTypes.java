// Stand-in for the host class net.minecraft.core.particles.ParticleTypes: not rebuilt; only what the mod calls.
package net.minecraft.core.particles;

public class ParticleTypes {
    /**
     * None of these types is registered here, whereas the game registers each under its
     * identifier.
     */
    public static final ParticleType<BlockParticleOption> BLOCK = new ParticleType<>("block");
    public static final SimpleParticleType FIREWORK = new SimpleParticleType("firework");
    public static final SimpleParticleType GLOW = new SimpleParticleType("glow");
    public static final SimpleParticleType GLOW_SQUID_INK = new SimpleParticleType("glow_squid_ink");
    public static final SimpleParticleType POOF = new SimpleParticleType("poof");
    public static final SimpleParticleType PORTAL = new SimpleParticleType("portal");
    public static final SimpleParticleType SONIC_BOOM = new SimpleParticleType("sonic_boom");
    public static final SimpleParticleType SPLASH = new SimpleParticleType("splash");
    public static final SimpleParticleType SQUID_INK = new SimpleParticleType("squid_ink");
}
