// Stand-in for Minecraft's ParticleEngine: the particle manager.
package net.minecraft.client.particle;

public class ParticleEngine {
}
