/*
 * Generated getter that reads the private effects handler of Create's KineticBlockEntity without
 * reflection.
 */
package com.example.createtickcontroller.mixin.client;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticEffectHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Read access to {@link KineticBlockEntity}'s {@code effects} handler. */
@Mixin(value = KineticBlockEntity.class, remap = false)
public interface KineticBlockEntityEffectsAccessor {
    /**
     * Returns the current field value; it applies to every KineticBlockEntity, subclasses
     * included.
     */
    @Accessor("effects")
    KineticEffectHandler ctc$effects();
}
