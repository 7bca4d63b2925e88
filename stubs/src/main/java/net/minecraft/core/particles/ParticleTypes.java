// Stand-in for Minecraft's ParticleTypes: the vanilla particle types the code refers to.
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final SimpleParticleType RAIN = new SimpleParticleType();
    public static final SimpleParticleType SPLASH = new SimpleParticleType();

    private ParticleTypes() {}
}
