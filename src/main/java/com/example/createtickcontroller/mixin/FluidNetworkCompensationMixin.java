/*
 * Scales the per-tick fluid transfer amount of Create's fluid network by a compensation factor.
 * The factor is read again on every evaluation, so a changed option or factor takes effect on the
 * next tick without reloading.
 */
package com.example.createtickcontroller.mixin;

import com.example.createtickcontroller.TickControllerManager;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Fluid throughput compensation: each tick of a pump's fluid network moves
 * {@code transferSpeed x} {@link TickControllerManager#getFluidTransferCompensation()}, so a
 * throttled pump keeps its mB/s with fewer, bigger transfers (1 when the option is off or
 * Create: LazyTick is present).
 */
@Mixin(targets = "com.simibubi.create.content.fluids.FluidNetwork", remap = false)
public abstract class FluidNetworkCompensationMixin {

    /**
     * With require = 0 the game still loads when tick has no such field read; transfers are then
     * left unscaled.
     */
    @ModifyExpressionValue(method = "tick",
            at = @At(value = "FIELD", opcode = Opcodes.GETFIELD, target = "Lcom/simibubi/create/content/fluids/FluidNetwork;transferSpeed:I"),
            require = 0)
    private int createTickController$compensateTransfer(int transferSpeed) {
        // Every read of transferSpeed inside tick is rewritten. With a factor of 4, a speed of 10
        // becomes 40 wherever tick reads it.
        return transferSpeed * TickControllerManager.getFluidTransferCompensation();
    }
}
