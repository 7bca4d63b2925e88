/*
 * Reports each package that a chain conveyor successfully hands off to a port. It hooks the return
 * of exportToPort and passes the conveyor, the port offset and the package item to
 * LogisticsFlows.fromChain. The hook does nothing unless LogisticsFlows.active is set, and any
 * throwable is caught so it never reaches the conveyor's own code.
 */
package com.example.createtickcontroller.mixin.logistics;

import com.example.createtickcontroller.logistics.LogisticsFlows;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorBlockEntity;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorPackage;

import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ChainConveyorBlockEntity.class, remap = false)
public abstract class LogisticsFlowChainMixin {

    // A package left the chain for a port; only successful exports are reported.
    @Inject(method = "exportToPort", at = @At("RETURN"), require = 0)
    private void createTickController$flowFromChain(ChainConveyorPackage box, BlockPos offset,
                                                    CallbackInfoReturnable<Boolean> cir) {
        if (!LogisticsFlows.active) return;
        try {
            // Boolean.TRUE.equals treats a null return value as false, so only a real true result
            // is reported.
            if (box != null && Boolean.TRUE.equals(cir.getReturnValue()))
                LogisticsFlows.fromChain((ChainConveyorBlockEntity) (Object) this, offset, box.item);
        } catch (Throwable t) {
            LogisticsFlows.logOnce(t);
        }
    }
}
