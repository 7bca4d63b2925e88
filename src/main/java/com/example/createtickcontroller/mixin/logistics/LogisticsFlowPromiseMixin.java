/*
 * Reports request-promise events from RequestPromiseQueue to LogisticsFlows: a promise expiring
 * and being removed, and an arriving item being matched against a promise. Both hooks inject just
 * before a call inside the target method. They use the MixinExtras @Local capture to read the
 * RequestPromise local that is in scope at that point.
 */
package com.example.createtickcontroller.mixin.logistics;

import com.example.createtickcontroller.logistics.LogisticsFlows;
import com.llamalad7.mixinextras.sugar.Local;
import com.simibubi.create.content.logistics.packagerLink.RequestPromise;
import com.simibubi.create.content.logistics.packagerLink.RequestPromiseQueue;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = RequestPromiseQueue.class, remap = false)
public abstract class LogisticsFlowPromiseMixin {

    // An expired promise is about to be removed from the queue.
    @Inject(
            method = "getTotalPromisedAndRemoveExpired",
            require = 0,
            at = @At(value = "INVOKE", target = "Ljava/util/Iterator;remove()V")
    )
    private void createTickController$flowExpired(ItemStack stack, int expiry,
                                                  CallbackInfoReturnable<Integer> cir, @Local RequestPromise promise) {
        // The hook fires before every Iterator.remove() call in the method, so each removal is
        // reported while the promise is still held by the captured local.
        if (!LogisticsFlows.active) return;
        try {
            LogisticsFlows.promiseExpired(promise);
        } catch (Throwable t) {
            LogisticsFlows.logOnce(t);
        }
    }

    // An arriving item is about to be counted against this promise.
    @Inject(method = "itemEnteredSystem", require = 0,
            at = @At(value = "INVOKE", target = "Ljava/lang/Math;min(II)I"))
    private void createTickController$flowResolved(ItemStack stack, int amount, CallbackInfo ci,
                                                   @Local RequestPromise promise) {
        if (!LogisticsFlows.active) return;
        try {
            // amount is the method's parameter as passed in, not what Math.min then returns; if 10
            // items arrive, 10 is reported.
            LogisticsFlows.promiseResolved(promise, amount);
        } catch (Throwable t) {
            LogisticsFlows.logOnce(t);
        }
    }
}
