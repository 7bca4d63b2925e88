/*
 * Reports every box a package port drops, together with the port, to LogisticsFlows. It injects at
 * the head of drop, so the report comes before drop runs and does anything with the box. Nothing
 * is reported while LogisticsFlows.active is false.
 */
package com.example.createtickcontroller.mixin.logistics;

import com.example.createtickcontroller.logistics.LogisticsFlows;
import com.simibubi.create.content.logistics.packagePort.PackagePortBlockEntity;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = PackagePortBlockEntity.class, remap = false)
public abstract class LogisticsFlowPortMixin {

    // Reports a box the port is about to drop.
    @Inject(method = "drop", at = @At("HEAD"), require = 0)
    private void createTickController$flowDropped(ItemStack box, CallbackInfo ci) {
        if (!LogisticsFlows.active) return;
        try {
            LogisticsFlows.dropped((PackagePortBlockEntity) (Object) this, box);
        } catch (Throwable t) {
            LogisticsFlows.logOnce(t);
        }
    }
}
