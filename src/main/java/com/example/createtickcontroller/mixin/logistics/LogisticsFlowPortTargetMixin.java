/*
 * Reports boxes that a port hands to a chain conveyor. It hooks the return of the chain-conveyor
 * port target's export and passes the level, the position, the target's relativePos and the box to
 * LogisticsFlows.toChain, after a real export only.
 */
package com.example.createtickcontroller.mixin.logistics;

import com.example.createtickcontroller.logistics.LogisticsFlows;
import com.simibubi.create.content.logistics.packagePort.PackagePortTarget;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = PackagePortTarget.ChainConveyorFrogportTarget.class, remap = false)
public abstract class LogisticsFlowPortTargetMixin {

    // Reports a box handed from a port to a chain conveyor; simulated exports are skipped.
    @Inject(method = "export", at = @At("RETURN"), require = 0)
    private void createTickController$flowToChain(LevelAccessor level, BlockPos pos, ItemStack box,
                                                  boolean simulate, CallbackInfoReturnable<Boolean> cir) {
        if (!LogisticsFlows.active || simulate) return;
        try {
            // Only a real Level is passed on; any other LevelAccessor, or a false or null result,
            // reports nothing.
            if (level instanceof Level l && Boolean.TRUE.equals(cir.getReturnValue()))
                LogisticsFlows.toChain(l, pos, ((PackagePortTarget) (Object) this).relativePos, box);
        } catch (Throwable t) {
            LogisticsFlows.logOnce(t);
        }
    }
}
