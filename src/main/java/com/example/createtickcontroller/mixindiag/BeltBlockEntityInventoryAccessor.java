/*
 * Lets code read a belt block entity's inventory by casting the BeltBlockEntity instance to this
 * interface.
 */
package com.example.createtickcontroller.mixindiag;

import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;
import com.simibubi.create.content.kinetics.belt.transport.BeltInventory;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor for the {@code inventory} field of {@link BeltBlockEntity}.
 */
@Mixin(value = BeltBlockEntity.class, remap = false)
public interface BeltBlockEntityInventoryAccessor {

    /**
     * Mixin supplies this getter's body; the prefixed name keeps it from clashing with the target
     * class's own methods.
     */
    @Accessor("inventory")
    BeltInventory createTickController$inventoryField();
}
