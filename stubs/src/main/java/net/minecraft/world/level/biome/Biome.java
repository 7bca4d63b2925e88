// Stand-in for Minecraft's Biome: a biome.
package net.minecraft.world.level.biome;

import java.util.Optional;

public class Biome {
    private AmbientParticleSettings ambientParticle;

    /**
     * Always empty, since nothing sets the field.
     */
    public Optional<AmbientParticleSettings> getAmbientParticle() { return Optional.ofNullable(ambientParticle); }
}
