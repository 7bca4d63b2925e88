/*
 * Marks when a factory panel is running tickRequests or getPromised, so LogisticsFlows can
 * attribute work done inside those calls to that panel. Each method is bracketed by an enter call
 * at HEAD, which passes the panel, and a matching exit call at RETURN. Both calls are gated on
 * LogisticsFlows.active.
 */
package com.example.createtickcontroller.mixin.logistics;

import com.example.createtickcontroller.logistics.LogisticsFlows;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBehaviour;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = FactoryPanelBehaviour.class, remap = false)
public abstract class LogisticsFlowPanelMixin {

    // Bracket tickRequests so anything it triggers is attributed to this panel.
    @Inject(method = "tickRequests", at = @At("HEAD"), require = 0)
    private void createTickController$flowPanelHead(CallbackInfo ci) {
        if (!LogisticsFlows.active) return;
        try {
            // The (Object) cast is needed because the mixin class is not a subtype of
            // FactoryPanelBehaviour at compile time; at runtime this is the panel itself.
            LogisticsFlows.panelEnter((FactoryPanelBehaviour) (Object) this);
        } catch (Throwable t) {
            LogisticsFlows.logOnce(t);
        }
    }

    /**
     * RETURN injections run only when the method returns normally, so panelExit pairs with
     * panelEnter only for calls that complete.
     */
    @Inject(method = "tickRequests", at = @At("RETURN"), require = 0)
    private void createTickController$flowPanelReturn(CallbackInfo ci) {
        if (!LogisticsFlows.active) return;
        try {
            LogisticsFlows.panelExit();
        } catch (Throwable t) {
            LogisticsFlows.logOnce(t);
        }
    }

    // Bracket getPromised so LogisticsFlows knows which panel is reading its promises.
    @Inject(method = "getPromised", at = @At("HEAD"), require = 0)
    private void createTickController$flowPromiseHead(CallbackInfoReturnable<Integer> cir) {
        if (!LogisticsFlows.active) return;
        try {
            LogisticsFlows.promiseEnter((FactoryPanelBehaviour) (Object) this);
        } catch (Throwable t) {
            LogisticsFlows.logOnce(t);
        }
    }

    @Inject(method = "getPromised", at = @At("RETURN"), require = 0)
    private void createTickController$flowPromiseReturn(CallbackInfoReturnable<Integer> cir) {
        if (!LogisticsFlows.active) return;
        try {
            LogisticsFlows.promiseExit();
        } catch (Throwable t) {
            LogisticsFlows.logOnce(t);
        }
    }
}
