package com.example.createtickcontroller.mixin.logistics;

import com.example.createtickcontroller.logistics.LogisticsFlows;
import com.simibubi.create.content.logistics.redstoneRequester.RedstoneRequesterBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Brackets the redstone requester's request, so the orders it sends are attributed to the
 * requester like a panel's. Hooks are optional (require = 0).
 */
@Mixin(value = RedstoneRequesterBlockEntity.class, remap = false)
public abstract class LogisticsFlowRequesterMixin {

    @Inject(method = "triggerRequest", at = @At("HEAD"), require = 0)
    private void createTickController$flowRequesterHead(CallbackInfo ci) {
        if (!LogisticsFlows.active) return;
        try {
            LogisticsFlows.requesterEnter((RedstoneRequesterBlockEntity) (Object) this);
        } catch (Throwable t) {
            LogisticsFlows.logOnce(t);
        }
    }

    /** Runs only on a normal return; a scope left open by a throw is dropped on the next tick. */
    @Inject(method = "triggerRequest", at = @At("RETURN"), require = 0)
    private void createTickController$flowRequesterReturn(CallbackInfo ci) {
        if (!LogisticsFlows.active) return;
        try {
            LogisticsFlows.requesterExit();
        } catch (Throwable t) {
            LogisticsFlows.logOnce(t);
        }
    }
}
