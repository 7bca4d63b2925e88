/*
 * Mixin accessor interface that exposes the belt block entity's stored inventory field.
 */
package com.example.createtickcontroller.mixin.client;

import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;
import com.simibubi.create.content.kinetics.belt.transport.BeltInventory;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor for the {@code BeltBlockEntity.inventory} field (a
 * {@code BeltInventory}).
 */
@Mixin(value = BeltBlockEntity.class, remap = false)
public interface BeltBlockEntityFlwAccessor {
    /**
     * The Field suffix marks that the accessor returns the stored field value directly, with no
     * getter logic applied.
     */
    @Accessor(value = "inventory", remap = false)
    BeltInventory createTickController$getInventoryField();
}
