/*
 * Gives typed reads of three private fields of Create's depot behaviour, so a depot's held item,
 * incoming items and processing output can be inspected without reflection.
 */
package com.example.createtickcontroller.mixin.client;

import com.simibubi.create.content.kinetics.belt.transport.TransportedItemStack;
import com.simibubi.create.content.logistics.depot.DepotBehaviour;

import java.util.List;

import net.neoforged.neoforge.items.ItemStackHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads of the depot behaviour's held, incoming and output-buffer items. */
@Mixin(value = DepotBehaviour.class, remap = false)
public interface DepotBehaviourFlwAccessor {

    /**
     * remap = false because these are Create's own field names, which have no entries in
     * Minecraft's mappings.
     */
    @Accessor(value = "heldItem", remap = false)
    TransportedItemStack createTickController$getHeldItem();

    @Accessor(value = "incoming", remap = false)
    List<TransportedItemStack> createTickController$getIncoming();

    /**
     * The output buffer is an item handler rather than a list, so callers read it slot by slot
     * through the handler.
     */
    @Accessor(value = "processingOutputBuffer", remap = false)
    ItemStackHandler createTickController$getProcessingOutputBuffer();
}
