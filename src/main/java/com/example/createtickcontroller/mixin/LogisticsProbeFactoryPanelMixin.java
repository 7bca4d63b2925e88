package com.example.createtickcontroller.mixin;

import com.example.createtickcontroller.profiler.LogisticsProbe;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBehaviour;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelPosition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Instrumentation (not a behavior change): timing and event counts for the {@link FactoryPanelBehaviour}
 * layer. Times the {@code tickStorageMonitor} and {@code tickRequests} phases on the server (via
 * {@link LogisticsProbe#panelEnter} / {@link LogisticsProbe#panelExit}) and counts {@code sendData}
 * calls, sent requests and effects.
 *
 * <p>Method-level start/end rather than per-branch — the phases have many early {@code return}s, so a
 * HEAD/RETURN pair captures them all without rewriting the bodies. Gated by {@link LogisticsProbe#on}.</p>
 */
@Mixin(value = FactoryPanelBehaviour.class, remap = false)
public abstract class LogisticsProbeFactoryPanelMixin {

    /**
     * One start field serves both phases. 0 means "not timing". HEAD resets it and RETURN consumes
     * it, so if one phase ran inside the other, the inner HEAD would overwrite the outer start.
     */
    @Unique private long createTickController$probeStart;

    @Inject(method = "tickStorageMonitor", at = @At("HEAD"), require = 0)
    private void createTickController$probeMonHead(CallbackInfo ci) {
        // Reset first so an early-return path (world null / client) never leaves a stale nonzero start
        // that a later RETURN would bill.
        createTickController$probeStart = 0L;
        if (!LogisticsProbe.on) return;
        FactoryPanelBehaviour self = (FactoryPanelBehaviour)(Object)this;
        // The world-null and client paths leave start at 0, so the matching RETURN skips panelExit
        // and enter/exit stay paired.
        if (self.getWorld() == null || self.getWorld().isClientSide()) return;
        LogisticsProbe.panelEnter(self);
        createTickController$probeStart = System.nanoTime();
    }
    @Inject(method = "tickStorageMonitor", at = @At("RETURN"), require = 0)
    private void createTickController$probeMonReturn(CallbackInfo ci) {
        // Consuming and clearing the start means a RETURN without a timed HEAD bills nothing.
        // false marks the storage-monitor phase.
        long s = createTickController$probeStart; if (s == 0) return; createTickController$probeStart = 0;
        LogisticsProbe.panelExit((FactoryPanelBehaviour)(Object)this, false, System.nanoTime() - s);
    }

    @Inject(method = "tickRequests", at = @At("HEAD"), require = 0)
    private void createTickController$probeReqHead(CallbackInfo ci) {
        createTickController$probeStart = 0L;     // reset first (no stale start on early-return)
        if (!LogisticsProbe.on) return;
        FactoryPanelBehaviour self = (FactoryPanelBehaviour)(Object)this;
        if (self.getWorld() == null || self.getWorld().isClientSide()) return;
        LogisticsProbe.panelEnter(self);
        createTickController$probeStart = System.nanoTime();
    }
    @Inject(method = "tickRequests", at = @At("RETURN"), require = 0)
    private void createTickController$probeReqReturn(CallbackInfo ci) {
        long s = createTickController$probeStart; if (s == 0) return; createTickController$probeStart = 0;
        // true marks the requests phase in panelExit.
        LogisticsProbe.panelExit((FactoryPanelBehaviour)(Object)this, true, System.nanoTime() - s);
    }

    /** Counts {@code sendData} calls made from {@code tickStorageMonitor}. */
    @Inject(method = "tickStorageMonitor", require = 0,
        at = @At(value = "INVOKE", target = "Lcom/simibubi/create/foundation/blockEntity/SmartBlockEntity;sendData()V"))
    private void createTickController$probeSendData(CallbackInfo ci) {
        // Fires just before each sendData call. It is gated only by the probe flag, not by side.
        if (LogisticsProbe.on) LogisticsProbe.panelSendData();
    }

    /** Counts requests added to the promise queue. */
    @Inject(method = {"tickRequests", "tryRestock"}, require = 0,
        at = @At(value = "INVOKE",
            target = "Lcom/simibubi/create/content/logistics/packagerLink/RequestPromiseQueue;add(Lcom/simibubi/create/content/logistics/packagerLink/RequestPromise;)V"))
    private void createTickController$probeRequestSent(CallbackInfo ci) {
        // Counts queue adds from both tickRequests and tryRestock, once per add call.
        if (LogisticsProbe.on) LogisticsProbe.panelRequestSent();
    }

    /** Counts {@code sendEffect} calls by success flag. */
    @Inject(method = "sendEffect", at = @At("HEAD"), require = 0)
    private void createTickController$probeEffect(
        FactoryPanelPosition fromPos,
        boolean success, CallbackInfo ci
    ) {
        // Runs at HEAD, so every sendEffect call is counted, even one whose body returns early.
        if (LogisticsProbe.on) LogisticsProbe.panelEffect(success);
    }
}
