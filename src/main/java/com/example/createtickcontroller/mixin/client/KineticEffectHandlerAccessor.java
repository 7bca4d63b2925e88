/*
 * Generated getter for the private overStressedEffect float of KineticEffectHandler.
 */
package com.example.createtickcontroller.mixin.client;

import com.simibubi.create.content.kinetics.base.KineticEffectHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = KineticEffectHandler.class, remap = false)
public interface KineticEffectHandlerAccessor {
    /**
     * Returns the stored value as it is, with no computation.
     */
    @Accessor("overStressedEffect")
    float ctc$overStressedEffect();
}
