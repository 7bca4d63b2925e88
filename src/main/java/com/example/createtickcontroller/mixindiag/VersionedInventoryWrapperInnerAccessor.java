/*
 * Exposes the item handler that a VersionedInventoryWrapper wraps, so code can reach the
 * underlying inventory by casting the wrapper to this interface.
 */
package com.example.createtickcontroller.mixindiag;

import com.simibubi.create.foundation.blockEntity.behaviour.inventory.VersionedInventoryWrapper;

import net.neoforged.neoforge.items.IItemHandlerModifiable;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor for the inner {@code inventory} handler wrapped by {@link VersionedInventoryWrapper}.
 */
@Mixin(value = VersionedInventoryWrapper.class, remap = false)
public interface VersionedInventoryWrapperInnerAccessor {

    /**
     * A getter only; the prefixed name keeps it from clashing with the wrapper's own methods.
     */
    @Accessor("inventory")
    IItemHandlerModifiable createTickController$inner();
}
