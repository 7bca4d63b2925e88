/*
 * Mixin accessor for the item drain's heldItem field, returned as the belt TransportedItemStack
 * wrapper rather than a plain ItemStack; reach it by casting an ItemDrainBlockEntity to this
 * interface.
 */
package com.example.createtickcontroller.mixin.client;

import com.simibubi.create.content.fluids.drain.ItemDrainBlockEntity;
import com.simibubi.create.content.kinetics.belt.transport.TransportedItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Acessor do item em processamento no dreno. */
@Mixin(value = ItemDrainBlockEntity.class, remap = false)
public interface WpbItemDrainBlockEntityAccessor {
    @Accessor(value = "heldItem", remap = false)
    TransportedItemStack createTickController$getHeldItem();
}
