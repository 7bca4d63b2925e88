/*
 * Adds to each chunk section a cached yes/no on whether its biome container can hold an
 * ambient-particle biome.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.MiscAmbientBiomeCheck;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerRO;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Per-section answer cache for {@link MiscAmbientBiomeCheck}: whether the
 * section's biome container holds no biome with ambient particles. The answer
 * is recomputed when the container instance or the epoch changes.
 */
@Mixin(LevelChunkSection.class)
public abstract class MiscBiomeSectionFlagMixin implements MiscAmbientBiomeCheck.SectionFlag {

    @Shadow private PalettedContainerRO<Holder<Biome>> biomes;

    /**
     * Holds the container the cached answer was computed from, and is compared by identity.
     */
    @Unique private Object createTickController$flagSource;
    @Unique private int createTickController$flagEpoch;
    @Unique private boolean createTickController$noAmbient;

    @Override
    public boolean createTickController$noAmbientParticleBiome(final int epoch) {
        final PalettedContainerRO<Holder<Biome>> current = biomes;
        // A new container instance or a different epoch forces a recompute. On the first call the
        // source is null, so a non-null container always triggers one; with a null container and
        // epoch 0, the default false is kept, which matches what a recompute would give.
        if (current != createTickController$flagSource || epoch != createTickController$flagEpoch) {
            // A null container counts as possibly having ambient biomes, so the flag is false. It
            // is true only when maybeHas rules out every matching biome.
            createTickController$noAmbient = current != null
                    && !current.maybeHas(MiscAmbientBiomeCheck.HAS_AMBIENT_PARTICLE);
            createTickController$flagSource = current;
            createTickController$flagEpoch = epoch;
        }
        return createTickController$noAmbient;
    }
}
