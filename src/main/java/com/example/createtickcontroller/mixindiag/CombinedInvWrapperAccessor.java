/*
 * Exposes the array of item handlers that a CombinedInvWrapper combines, reached by casting the
 * wrapper to this interface.
 */
package com.example.createtickcontroller.mixindiag;

import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.wrapper.CombinedInvWrapper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor for the {@code itemHandler} array of {@link CombinedInvWrapper}.
 */
@Mixin(value = CombinedInvWrapper.class, remap = false)
public interface CombinedInvWrapperAccessor {

    /**
     * Returns the wrapper's own array field rather than a new array, so writing its elements
     * changes the wrapper.
     */
    @Accessor("itemHandler")
    IItemHandlerModifiable[] createTickController$parts();
}
