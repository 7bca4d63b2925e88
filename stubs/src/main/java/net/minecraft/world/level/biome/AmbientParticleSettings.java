// Stand-in for Minecraft's AmbientParticleSettings: a biome's ambient particle.
package net.minecraft.world.level.biome;

public class AmbientParticleSettings {
}
