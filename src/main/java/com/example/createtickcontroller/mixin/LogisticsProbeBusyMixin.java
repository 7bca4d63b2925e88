/*
 * Observes, without changing it, the packager busy check inside factory panel request ticking. The
 * wrapped call always runs first and its boolean is returned as is, so request handling is the
 * same whether or not the probe and flow tracker are enabled. Only busy results are recorded.
 */
package com.example.createtickcontroller.mixin;

import com.example.createtickcontroller.logistics.LogisticsFlows;
import com.example.createtickcontroller.profiler.LogisticsProbe;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBehaviour;
import com.simibubi.create.content.logistics.packager.PackagerBlockEntity;
import com.simibubi.create.content.logistics.packagerLink.LogisticallyLinkedBehaviour;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Busy-event probe for {@link FactoryPanelBehaviour#tickRequests}.
 *
 * <p>Wraps the {@code PackagerBlockEntity.isTooBusyFor} call there and, when it reports busy, feeds
 * {@link LogisticsProbe} (if {@link LogisticsProbe#on}) and {@link LogisticsFlows} (if active). The
 * original result is returned unchanged.</p>
 */
@Mixin(value = FactoryPanelBehaviour.class, remap = false)
public abstract class LogisticsProbeBusyMixin {

    @WrapOperation(
        method = "tickRequests",
        require = 0,
        at = @At(value = "INVOKE",
            target = "Lcom/simibubi/create/content/logistics/packager/PackagerBlockEntity;"
                   + "isTooBusyFor(Lcom/simibubi/create/content/logistics/packagerLink/LogisticallyLinkedBehaviour$RequestType;)Z")
    )
    private boolean createTickController$probeBusy(PackagerBlockEntity packager,
            LogisticallyLinkedBehaviour.RequestType type,
            Operation<Boolean> original) {
        // The original check is called exactly once, so it is evaluated just as it would be
        // without the wrapper.
        boolean busy = original.call(packager, type);
        // A non-busy result costs only this boolean test; nothing is recorded for it.
        if (busy && LogisticsProbe.on) LogisticsProbe.packagerBusy(packager);
        // An exception from the flow tracker is caught and passed to logOnce, so it does not
        // propagate out of tickRequests and the busy result is still returned.
        if (busy && LogisticsFlows.active) {
            try { LogisticsFlows.busy(packager); } catch (Throwable t) { LogisticsFlows.logOnce(t); }
        }
        return busy;
    }
}
