/*
 * Gives read access to a capability manipulation behaviour's simulateNext flag by casting the
 * behaviour to this interface.
 */
package com.example.createtickcontroller.mixindiag;

import com.simibubi.create.foundation.blockEntity.behaviour.inventory.CapManipulationBehaviourBase;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read-only accessor for {@code CapManipulationBehaviourBase.simulateNext}.
 */
@Mixin(value = CapManipulationBehaviourBase.class, remap = false)
public interface CapManipulationSimulateAccessor {

    /**
     * Only a getter is declared, so the flag cannot be changed through this interface.
     */
    @Accessor("simulateNext")
    boolean createTickController$simulateNext();
}
