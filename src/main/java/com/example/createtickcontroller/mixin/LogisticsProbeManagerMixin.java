/*
 * Adds two observation points to Create's LogisticsManager without changing their results. A HEAD
 * hook on getSummaryOfNetwork counts summary requests, split by the accurate flag. A wrap around
 * the packager busy check in broadcastPackageRequest reports busy bounces. Both handlers are
 * static to match their static targets, and both are require = 0, so a missing match is skipped
 * without error. The busy wrap matches the one on FactoryPanelBehaviour.tickRequests, so busy
 * results from both request paths feed the same LogisticsProbe and LogisticsFlows calls.
 */
package com.example.createtickcontroller.mixin;

import com.example.createtickcontroller.logistics.LogisticsFlows;
import com.example.createtickcontroller.profiler.LogisticsProbe;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.logistics.packager.InventorySummary;
import com.simibubi.create.content.logistics.packager.PackagerBlockEntity;
import com.simibubi.create.content.logistics.packagerLink.LogisticallyLinkedBehaviour;
import com.simibubi.create.content.logistics.packagerLink.LogisticsManager;

import java.util.UUID;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Instrumentation: summary-request counts and packager busy bounces in {@link LogisticsManager}.
 */
@Mixin(value = LogisticsManager.class, remap = false)
public abstract class LogisticsProbeManagerMixin {

    /**
     * Counts at entry, before the method body runs, so every call is counted. Only the accurate
     * flag is passed on; the frequency id is not recorded.
     */
    @Inject(method = "getSummaryOfNetwork", at = @At("HEAD"), require = 0)
    private static void createTickController$probeAsk(
        UUID freqId, boolean accurate,
        CallbackInfoReturnable<InventorySummary> cir
    ) {
        if (LogisticsProbe.on) LogisticsProbe.summaryRequested(accurate);
    }

    /**
     * Wraps the {@code isTooBusyFor(...)} call in {@code broadcastPackageRequest}; busy results feed the
     * probe and flow tracker, and the original result is returned unchanged.
     */
    @WrapOperation(
        method = "broadcastPackageRequest",
        require = 0,
        at = @At(value = "INVOKE",
            target = "Lcom/simibubi/create/content/logistics/packager/PackagerBlockEntity;"
                   + "isTooBusyFor(Lcom/simibubi/create/content/logistics/packagerLink/LogisticallyLinkedBehaviour$RequestType;)Z")
    )
    private static boolean createTickController$probeBusy(PackagerBlockEntity packager,
                                                          LogisticallyLinkedBehaviour.RequestType type,
                                                          Operation<Boolean> original) {
        // Calls the original busy check once and keeps its value, so broadcastPackageRequest gets
        // the same answer it would get unwrapped.
        boolean busy = original.call(packager, type);
        if (busy && LogisticsProbe.on) LogisticsProbe.packagerBusy(packager);
        // A flow-tracker exception is caught and logged through logOnce, so
        // broadcastPackageRequest goes on with the original busy result.
        if (busy && LogisticsFlows.active) {
            try { LogisticsFlows.busy(packager); } catch (Throwable t) { LogisticsFlows.logOnce(t); }
        }
        return busy;
    }
}
