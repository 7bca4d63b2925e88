package com.example.createtickcontroller.mixin;

import com.example.createtickcontroller.profiler.LogisticsProbe;
import com.example.createtickcontroller.util.NetworkSummaryReuse;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.logistics.packager.InventorySummary;
import com.simibubi.create.content.logistics.packagerLink.LogisticsManager;

import java.util.UUID;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Watches {@link LogisticsManager#createSummaryOfNetwork} so that {@link NetworkSummaryReuse} can take over the
 * per-link merges and possibly hand back a reused summary. All hooks are optional ({@code require = 0}).
 */
@Mixin(value = LogisticsManager.class, remap = false)
public abstract class NetworkSummaryReuseMixin {

    /**
     * HEAD on {@code createSummaryOfNetwork}: starts the probe sample (when profiling) and opens the reuse
     * context for the requested frequency. No return change.
     */
    @Inject(method = "createSummaryOfNetwork", at = @At("HEAD"), require = 0)
    private static void createTickController$summaryHead(UUID freqId, CallbackInfoReturnable<InventorySummary> cir) {
        // Started before begin so the sample also covers the reuse context setup, not just the
        // build.
        if (LogisticsProbe.on) {
            LogisticsProbe.rebuildStart();
        }
        // Opened at HEAD so every wrapped add below runs inside the context for this frequency.
        NetworkSummaryReuse.begin(freqId);
    }

    /**
     * Wraps each {@code InventorySummary.add(InventorySummary)} call in the summary build. Declared static, so
     * there is no self. The original add is skipped when {@link NetworkSummaryReuse#onAdd} handles it
     * (returns true); otherwise it merges as usual.
     */
    @WrapOperation(
            method = "createSummaryOfNetwork",
            require = 0,
            at = @At(value = "INVOKE",
                    target = "Lcom/simibubi/create/content/logistics/packager/InventorySummary;add(Lcom/simibubi/create/content/logistics/packager/InventorySummary;)V")
    )
    private static void createTickController$summaryAdd(InventorySummary target, InventorySummary summary,
                                                        Operation<Void> original) {
        // When onAdd returns true it has taken this merge over, and calling the original too would
        // merge the same summary twice.
        if (!NetworkSummaryReuse.onAdd(target, summary)) {
            original.call(target, summary);
        }
    }

    /**
     * RETURN on {@code createSummaryOfNetwork}: closes the reuse context and returns whatever
     * {@link NetworkSummaryReuse#finish} hands back, replacing the freshly built summary only when it differs.
     */
    @Inject(method = "createSummaryOfNetwork", at = @At("RETURN"), cancellable = true, require = 0)
    private static void createTickController$summaryReturn(UUID freqId, CallbackInfoReturnable<InventorySummary> cir) {
        InventorySummary created = cir.getReturnValue();
        // Called before the probe below, so lastOutcome reports this build and not a previous one.
        InventorySummary out = NetworkSummaryReuse.finish(created);
        // Identity comparison: the return value is replaced only when finish handed back a
        // different object.
        if (out != created) {
            cir.setReturnValue(out);
        }
        // Round-trip: start (HEAD) → end (RETURN), whether the summary was reused or rebuilt.
        if (LogisticsProbe.on) {
            // A null result is reported as zero links and zero items instead of being
            // dereferenced.
            LogisticsProbe.rebuildEnd(freqId,
                    out == null ? 0 : out.contributingLinks,
                    out == null ? 0 : out.getItemMap().size(),
                    NetworkSummaryReuse.lastOutcome());
        }
    }
}
