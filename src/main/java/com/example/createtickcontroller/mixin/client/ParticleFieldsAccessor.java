/*
 * Gives read access to a Particle's protected x, y and z position fields through generated
 * getters, for code outside the Particle hierarchy.
 */
package com.example.createtickcontroller.mixin.client;

import net.minecraft.client.particle.Particle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Particle.class)
public interface ParticleFieldsAccessor {

    @Accessor("x")
    double createTickController$x();

    @Accessor("y")
    double createTickController$y();

    @Accessor("z")
    double createTickController$z();
}
