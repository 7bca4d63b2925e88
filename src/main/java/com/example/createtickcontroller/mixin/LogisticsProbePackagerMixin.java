package com.example.createtickcontroller.mixin;

import com.example.createtickcontroller.profiler.LogisticsProbe;
import com.simibubi.create.content.logistics.packager.InventorySummary;
import com.simibubi.create.content.logistics.packager.PackagerBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Instrumentation: hit vs rescan of {@link PackagerBlockEntity#getAvailableItems()}.
 *
 * <p>{@code availableItems} is read before and after the call; the same reference counts as a hit, a
 * new one as a rescan with its elapsed time. Gated by {@link LogisticsProbe#on}.</p>
 */
@Mixin(value = PackagerBlockEntity.class, remap = false)
public abstract class LogisticsProbePackagerMixin {

    /**
     * The cached summary is read directly rather than through the getter, so probing never
     * triggers a rescan.
     */
    @Shadow private InventorySummary availableItems;

    @Unique private long createTickController$probeStart;
    @Unique private InventorySummary createTickController$probeBefore;

    @Inject(method = "getAvailableItems", at = @At("HEAD"), require = 0)
    private void createTickController$probeHead(CallbackInfoReturnable<InventorySummary> cir) {
        // Reset first so that, with the probe off, RETURN sees 0 and records nothing even if the
        // probe is switched on mid-call.
        createTickController$probeStart = 0;
        if (!LogisticsProbe.on) return;
        // The reference is captured before the call; the RETURN hook compares identity against it.
        createTickController$probeBefore = this.availableItems;
        createTickController$probeStart = System.nanoTime();
    }

    @Inject(method = "getAvailableItems", at = @At("RETURN"), require = 0)
    private void createTickController$probeReturn(CallbackInfoReturnable<InventorySummary> cir) {
        long start = createTickController$probeStart;
        if (start == 0) return;
        createTickController$probeStart = 0;
        InventorySummary before = createTickController$probeBefore;
        createTickController$probeBefore = null;    // drop the ref promptly
        // Reference-equal ⇒ the memoized field was reused (HIT); a fresh summary ⇒ a real rescan.
        if (this.availableItems == before) {
            LogisticsProbe.packagerHit((PackagerBlockEntity)(Object)this, false);
            return;
        }
        // Elapsed time is recorded only for rescans; hits carry no timing.
        long nanos = System.nanoTime() - start;
        LogisticsProbe.packagerRescan((PackagerBlockEntity)(Object)this, nanos);
    }
}
