package com.example.createtickcontroller.mixin;

import com.example.createtickcontroller.util.PackagerScanEpoch;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.simibubi.create.content.logistics.packager.InventorySummary;
import com.simibubi.create.content.logistics.packagerLink.LogisticsManager;

import java.util.UUID;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Scopes the {@link PackagerScanEpoch} monitor depth around {@code LogisticsManager.createSummaryOfNetwork}.
 */
@Mixin(value = LogisticsManager.class, remap = false)
public abstract class LogisticsSummaryScopeMixin {

    /**
     * Sets the monitor depth to 0 while the network summary is built and restores the previous value
     * afterwards, also when the call throws.
     */
    @WrapMethod(method = "createSummaryOfNetwork", require = 0)
    private static InventorySummary createTickController$noMonitorInSummary(
        UUID freqId, Operation<InventorySummary> original
    ) {
        // monitorDepth hands back a one-element array that is changed in place. The saved value is
        // restored in finally, so throwing or nested calls leave the outer depth intact. Inside
        // the summary build, depth is always 0.
        int[] depth = PackagerScanEpoch.monitorDepth();
        int saved = depth[0];
        depth[0] = 0;
        try { return original.call(freqId); }
        finally { depth[0] = saved; }
    }
}
