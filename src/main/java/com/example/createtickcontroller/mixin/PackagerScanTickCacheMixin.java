/*
 * Answers PackagerBlockEntity.getAvailableItems from the block entity's existing availableItems
 * summary when a recorded check shows the target inventory unchanged; otherwise it lets the real
 * scan run and records what the next check needs. At HEAD, reuse tries the Sophisticated lane and
 * then the fingerprint lane, and on a hit sets the return value. stampBefore clears recorded lane
 * state, starts a fingerprint capture that recordRead feeds with every getStackInSlot result, and
 * snapshots the Sophisticated key and epoch counters. At RETURN, rememberPrint and remember
 * promote those pending snapshots only when the scan's result is the summary now held in
 * availableItems. Stock checks clear the Sophisticated lane, while sends and non-simulated unpacks
 * bump the packager epoch.
 */
package com.example.createtickcontroller.mixin;

import com.example.createtickcontroller.config.TickControllerConfig;
import com.example.createtickcontroller.profiler.LogisticsProbe;
import com.example.createtickcontroller.util.PackagerScanEpoch;
import com.example.createtickcontroller.util.PackagerScanPrint;
import com.example.createtickcontroller.util.SophisticatedScanKey;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.simibubi.create.content.logistics.packager.InventorySummary;
import com.simibubi.create.content.logistics.packager.PackagerBlockEntity;
import com.simibubi.create.content.logistics.packager.PackagingRequest;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.items.IItemHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reuses the cached {@code getAvailableItems()} summary instead of rescanning the target inventory.
 * <p>
 * Two lanes: a Sophisticated-handler lane keyed on target inventory identity, slot count and either a
 * {@link SophisticatedScanKey} (bounded by {@code packagerScanCacheMaxTicks}) or the {@link PackagerScanEpoch}
 * counters within the same tick; and a fingerprint lane ({@link PackagerScanPrint}) that compares the slot reads
 * of the last scan, bounded by {@code packagerScanCacheVanillaMaxTicks}.
 */
@Mixin(value = PackagerBlockEntity.class, remap = false)
public abstract class PackagerScanTickCacheMixin {

    /**
     * Matched against the exact runtime class name of the target handler, so subclasses do not
     * qualify and no compile-time reference to that class is needed.
     */
    @Unique
    private static final String CTC_SOPHISTICATED_HANDLER =
            "net.p3pp3rf1y.sophisticatedcore.inventory.CachedFailedInsertInventoryHandler";

    /**
     * The block entity's own cached summary; both lanes serve it only while it is the same object
     * their recorded scan produced.
     */
    @Shadow private InventorySummary availableItems;

    /**
     * Recorded Sophisticated-lane state, written together only by remember after a qualifying
     * scan; a null scanInv means the lane has nothing to serve.
     */
    @Unique private Object createTickController$scanInv;
    @Unique private InventorySummary createTickController$scanSummary;
    @Unique private long createTickController$scanTick;
    @Unique private int createTickController$scanSlots;
    @Unique private int createTickController$scanSoph;
    @Unique private int createTickController$scanPack;
    /**
     * Non-null selects the age-bounded key path in sophisticatedHit; null falls back to the
     * same-tick epoch comparison.
     */
    @Unique private SophisticatedScanKey createTickController$scanKey;

    /**
     * Returns the target handler only on a logical server with a target whose handler has exactly
     * the Sophisticated class name; null in every other case, including client levels.
     */
    @Unique
    private IItemHandler createTickController$sophisticatedTarget() {
        PackagerBlockEntity self = (PackagerBlockEntity) (Object) this;
        Level level = self.getLevel();
        if (level == null || level.isClientSide() || self.targetInventory == null) {
            return null;
        }
        IItemHandler inv = self.targetInventory.getInventory();
        if (inv == null || !CTC_SOPHISTICATED_HANDLER.equals(inv.getClass().getName())) {
            return null;
        }
        return inv;
    }

    /**
     * Both the config switch and PackagerScanEpoch must allow the lane; it is checked again at
     * RETURN so a toggle mid-scan stops recording.
     */
    @Unique
    private static boolean createTickController$enabled() {
        return TickControllerConfig.packagerScanTickCache
                && PackagerScanEpoch.sophisticatedCacheAllowed();
    }

    /**
     * Runs before the real scan; with no cached summary yet there is nothing to serve, so the scan
     * proceeds.
     */
    @Inject(method = "getAvailableItems", at = @At("HEAD"), cancellable = true)
    private void createTickController$reuse(CallbackInfoReturnable<InventorySummary> ci) {
        InventorySummary cached = availableItems;
        if (cached == null) {
            return;
        }
        // Short-circuit order matters: the fingerprint lane, with its counters and throttle
        // bookkeeping, runs only when the Sophisticated lane misses.
        if (createTickController$sophisticatedHit(cached) || createTickController$printHit(cached)) {
            ci.setReturnValue(cached);
        }
    }

    /**
     * Each guard compares live state against the snapshot remember stored, and any difference
     * falls through to a full scan.
     */
    @Unique
    private boolean createTickController$sophisticatedHit(InventorySummary cached) {
        Object scanned = createTickController$scanInv;
        if (scanned == null || !createTickController$enabled()) {
            return false;
        }
        // Identity test: if anything replaced availableItems since the recorded scan, the
        // recording describes a different summary.
        if (cached != createTickController$scanSummary) {
            return false;
        }
        IItemHandler inv = createTickController$sophisticatedTarget();
        // The handler must be the very same object that was scanned, not just an equal one.
        if (inv == null || inv != scanned) {
            return false;
        }
        // A changed slot count means the inventory was resized, so the old summary cannot be
        // trusted.
        int slots = inv.getSlots();
        if (slots != createTickController$scanSlots) {
            return false;
        }
        PackagerBlockEntity self = (PackagerBlockEntity) (Object) this;
        long now = self.getLevel().getGameTime();
        SophisticatedScanKey key = createTickController$scanKey;
        // Key path example: with packagerScanCacheMaxTicks 20 and a scan at game time 100, time
        // 105 gives age 5 and may hit if a monitor is active and the fresh key matches; time 121
        // (age 21) or a clock earlier than 100 misses. Without a key, a hit needs the same tick
        // and both epoch counters unchanged.
        if (key != null) {
            long age = now - createTickController$scanTick;
            if (age < 0 || age > TickControllerConfig.packagerScanCacheMaxTicks) {
                return false;
            }
            // Reuse across ticks only while a monitor is active; same-tick reuse needs none.
            if ((age > 0L) && PackagerScanEpoch.monitorDepth()[0] <= 0) {
                return false;
            }
            if (!key.sameAs(SophisticatedScanKey.of(self, inv))) {
                return false;
            }
        } else if (now != createTickController$scanTick
                || PackagerScanEpoch.SOPHISTICATED.get() != createTickController$scanSoph
                || PackagerScanEpoch.PACKAGERS.get() != createTickController$scanPack) {
            // Any packager or Sophisticated epoch bump since the scan, or a new tick, rejects the
            // key-less recording.
            return false;
        }
        if (LogisticsProbe.on) {
            LogisticsProbe.packagerHit(self, true);
        }
        return true;
    }

    /** True when running on the server thread of this packager's server level. */
    @Unique
    private boolean createTickController$printThread() {
        Level level = ((PackagerBlockEntity) (Object) this).getLevel();
        return level instanceof ServerLevel sl && sl.getServer().isSameThread();
    }

    /** Threads whose name starts with {@code tessellate-region}; the fingerprint lane may hit on them too. */
    @Unique
    private static boolean createTickController$regionWorker() {
        return Thread.currentThread().getName().startsWith("tessellate-region");
    }

    /**
     * Trailing-window hit rate in a 16-bit bitfield: once at least 8 checks run below 25%, each miss sets a skip
     * of the current backoff (1-2-4-8-16) scans before the next print is captured; any window at or above 25%
     * resets the backoff to 1.
     */
    @Unique
    private void createTickController$noteCheck(boolean hit) {
        // Shifts the newest result into bit 0 and keeps 16 bits; for example history 0b101 plus a
        // miss becomes 0b1010.
        createTickController$printHistory = ((createTickController$printHistory << 1) | (hit ? 1 : 0)) & 0xFFFF;
        createTickController$printChecks = Math.min(createTickController$printChecks + 1, 16);
        // Only the last printChecks bits count, so early checks are not diluted by unset bits.
        int hits = Integer.bitCount(createTickController$printHistory
                & ((1 << createTickController$printChecks) - 1));
        // Low means under 25% hits across at least 8 checks: 1 hit in 8 gives 4 < 8 and is low,
        // while 2 in 8 gives 8 < 8 and is not.
        boolean low = createTickController$printChecks >= 8 && hits * 4 < createTickController$printChecks;
        // Recovery resets the backoff but leaves any pending skip to run out; a hit inside a low
        // window changes neither.
        if (!low) {
            createTickController$printBackoff = 1;
        } else if (!hit) {
            createTickController$printSkip = createTickController$printBackoff;
            createTickController$printBackoff = Math.min(createTickController$printBackoff * 2, 16);
        }
    }

    /**
     * Serves the cached summary when the recorded fingerprint still matches the target inventory. Runs on the
     * server thread, or off-thread on a region worker of a server level; it never writes the recorded print.
     */
    @Unique
    private boolean createTickController$printHit(InventorySummary cached) {
        PackagerScanPrint print = createTickController$print;
        // The print must describe exactly the summary being served; a null print occurs after
        // every server-thread scan until rememberPrint records a new one.
        if (print == null || cached != createTickController$printSummary || !PackagerScanPrint.enabled()) {
            return false;
        }
        boolean main = createTickController$printThread();
        // Off the server thread a hit is allowed only on a region worker with a server level; any
        // other thread always rescans.
        if (!main && (!(((PackagerBlockEntity) (Object) this).getLevel() instanceof ServerLevel)
                || !createTickController$regionWorker())) {
            return false;
        }
        PackagerBlockEntity self = (PackagerBlockEntity) (Object) this;
        IItemHandler inv = self.targetInventory == null ? null : self.targetInventory.getInventory();
        // A print taken from another handler object cannot vouch for this one.
        if (!print.sameHandler(inv)) {
            return false;
        }
        // Same window idea as the Sophisticated lane, but bounded by
        // packagerScanCacheVanillaMaxTicks; an expired print is counted rather than silently
        // ignored.
        long age = self.getLevel().getGameTime() - createTickController$printTick;
        if (age < 0 || age > TickControllerConfig.packagerScanCacheVanillaMaxTicks) {
            PackagerScanPrint.EXPIRED.inc();
            return false;
        }
        // Marks the fingerprint read so a scan re-entered from inside it does not reuse this print as scratch.
        createTickController$printChecking++;
        // The finally block restores the depth even if the read throws, so later captures can
        // still recycle a dropped print.
        boolean same;
        try {
            same = print.matches(inv);
        } finally {
            createTickController$printChecking--;
        }
        // Misses feed the throttle, which can make stampBefore skip captures and leave this lane
        // without a print for a while.
        createTickController$noteCheck(same);
        if (!same) {
            PackagerScanPrint.MISSES.inc();
            if (LogisticsProbe.on) {
                LogisticsProbe.packagerPrintMiss(self);
            }
            return false;
        }
        PackagerScanPrint.HITS.inc();
        // Hits served off the server thread are also counted separately.
        if (!main) {
            PackagerScanPrint.OFF_THREAD_HITS.inc();
        }
        if (LogisticsProbe.on) {
            LogisticsProbe.packagerPrintHit(self);
        }
        return true;
    }

    @Unique private PackagerScanPrint createTickController$print;
    @Unique private InventorySummary createTickController$printSummary;
    @Unique private long createTickController$printTick;
    /**
     * Filled by stampBefore and recordRead during one scan, then consumed by rememberPrint.
     */
    @Unique private PackagerScanPrint createTickController$printPending; // server-thread scan recorder
    // Slot count of the last recorded print, passed to the next capture.
    @Unique private int createTickController$printSlotsHint;
    // Adaptive re-check throttle state (see noteCheck).
    @Unique private int createTickController$printHistory;
    @Unique private int createTickController$printChecks;
    @Unique private int createTickController$printBackoff = 1;
    @Unique private int createTickController$printSkip;
    /** Reentrancy depth: >0 while the fingerprint read runs. */
    @Unique private int createTickController$printChecking;
    /**
     * Snapshot taken before the scan; remember copies it into the scan fields only if nothing
     * changed while the scan ran.
     */
    @Unique private Object createTickController$pendingInv;
    @Unique private int createTickController$pendingSlots;
    @Unique private int createTickController$pendingSoph;
    @Unique private int createTickController$pendingPack;
    @Unique private SophisticatedScanKey createTickController$pendingKey;

    @Inject(method = "getAvailableItems", at = @At("HEAD"))
    private void createTickController$stampBefore(CallbackInfoReturnable<InventorySummary> ci) {
        // Reaching here means the scan will run, so recorded Sophisticated state and any stale
        // pending snapshot are dropped first.
        createTickController$scanInv = null;
        createTickController$scanSummary = null;
        createTickController$scanKey = null;
        createTickController$pendingInv = null;
        createTickController$pendingKey = null;

        // Fingerprint recording happens on the server thread only; off-thread the recorder stays absent.
        if (createTickController$printThread()) {
            // Each server-thread scan retires the current print; the dropped object may be passed
            // to capture for reuse.
            PackagerScanPrint dropped = createTickController$print;
            createTickController$print = null;
            createTickController$printSummary = null;
            createTickController$printPending = null;
            if (PackagerScanPrint.enabled()) {
                // While the throttle is active, this scan is counted as skipped and no print is
                // captured, so the fingerprint lane has nothing to match afterward.
                if (createTickController$printSkip > 0) {
                    createTickController$printSkip--;
                    PackagerScanPrint.SKIPPED.inc();
                } else {
                    PackagerBlockEntity self = (PackagerBlockEntity) (Object) this;
                    IItemHandler target = self.targetInventory == null ? null : self.targetInventory.getInventory();
                    // Handlers PackagerScanPrint rejects get no capture and therefore never gain a
                    // print.
                    if (PackagerScanPrint.eligible(target)) {
                        // A scan re-entered from the fingerprint read must not recycle the dropped print.
                        createTickController$printPending = PackagerScanPrint.capture(target,
                                createTickController$printSlotsHint, createTickController$printChecking > 0 ? null : dropped);
                    }
                }
            }
        } else if (PackagerScanPrint.enabled()) {
            // Off-thread scans neither capture nor clear the print; they are only counted.
            PackagerScanPrint.OFF_THREAD_FULL.inc();
        }

        // The Sophisticated snapshot is taken after the fingerprint setup, so turning this lane
        // off does not affect fingerprint capture.
        if (!createTickController$enabled()) {
            return;
        }
        IItemHandler inv = createTickController$sophisticatedTarget();
        if (inv == null) {
            return;
        }
        // Counters and key are read before the scan, so any change during it shows up as a
        // mismatch in remember.
        createTickController$pendingSlots = inv.getSlots();
        createTickController$pendingSoph = PackagerScanEpoch.SOPHISTICATED.get();
        createTickController$pendingPack = PackagerScanEpoch.PACKAGERS.get();
        createTickController$pendingKey =
                SophisticatedScanKey.of((PackagerBlockEntity) (Object) this, inv);
        createTickController$pendingInv = inv;
    }

    // Feeds each slot read of the scan into the pending print; optional, since the call site may not exist.
    @ModifyExpressionValue(method = "getAvailableItems", require = 0,
            at = @At(value = "INVOKE", target = "Lnet/neoforged/neoforge/items/IItemHandler;getStackInSlot(I)Lnet/minecraft/world/item/ItemStack;"))
    private ItemStack createTickController$recordRead(ItemStack stack) {
        // The stack is returned unchanged; only a server-thread scan with an active capture
        // records anything.
        PackagerScanPrint capture = createTickController$printPending;
        if (capture != null) {
            capture.record(stack);
        }
        return stack;
    }

    @Inject(method = "getAvailableItems", at = @At("RETURN"))
    private void createTickController$rememberPrint(CallbackInfoReturnable<InventorySummary> ci) {
        if (!createTickController$printThread()) {
            return; // server-thread-only (see stampBefore)
        }
        // The pending capture is cleared before any checks, so a rejected capture never carries
        // over to the next scan.
        PackagerScanPrint capture = createTickController$printPending;
        createTickController$printPending = null;
        // Only a complete scan whose result became the cached summary is recorded.
        if (capture == null || !capture.complete() || !PackagerScanPrint.enabled()) {
            return;
        }
        InventorySummary result = ci.getReturnValue();
        // Identity with availableItems means this scan's result became the cached summary that
        // printHit will later serve.
        if (result == null || result != availableItems) {
            return;
        }
        PackagerBlockEntity self = (PackagerBlockEntity) (Object) this;
        IItemHandler now = self.targetInventory == null ? null : self.targetInventory.getInventory();
        // If the target handler was swapped during the scan, the capture describes the old one and
        // is discarded.
        if (!capture.sameHandler(now)) {
            return;
        }
        // The slot count is kept as a size hint for the next capture.
        createTickController$printSlotsHint = capture.slots();
        createTickController$printTick = self.getLevel().getGameTime(); // server thread: same tick the scan ran
        createTickController$printSummary = result;
        createTickController$print = capture;
        PackagerScanPrint.RECORDED.inc();
    }

    @Inject(method = "getAvailableItems", at = @At("RETURN"))
    private void createTickController$remember(CallbackInfoReturnable<InventorySummary> ci) {
        // Pending state is read and cleared first, so every exit below leaves no stale snapshot.
        Object inv = createTickController$pendingInv;
        SophisticatedScanKey key = createTickController$pendingKey;
        createTickController$pendingInv = null;
        createTickController$pendingKey = null;
        if (inv == null || !createTickController$enabled()) {
            return;
        }
        InventorySummary result = ci.getReturnValue();
        // Only a result that is now the cached summary is worth recording.
        if (result == null || result != availableItems) {
            return;
        }
        IItemHandler now = createTickController$sophisticatedTarget();
        // Rechecks that the same handler with the same slot count is still targeted after the
        // scan.
        if (now != inv || now.getSlots() != createTickController$pendingSlots) {
            return;
        }
        PackagerBlockEntity self = (PackagerBlockEntity) (Object) this;
        // With a key, the inventory must still produce an equal key; without one, any epoch bump
        // during the scan blocks the recording.
        if (key != null) {
            if (!key.sameAs(SophisticatedScanKey.of(self, now))) {
                return;
            }
        } else if (PackagerScanEpoch.SOPHISTICATED.get() != createTickController$pendingSoph
                || PackagerScanEpoch.PACKAGERS.get() != createTickController$pendingPack) {
            return;
        }
        // The tick recorded here is the age origin that sophisticatedHit measures against.
        createTickController$scanTick = self.getLevel().getGameTime();
        createTickController$scanSlots = createTickController$pendingSlots;
        createTickController$scanSoph = createTickController$pendingSoph;
        createTickController$scanPack = createTickController$pendingPack;
        createTickController$scanKey = key;
        createTickController$scanSummary = result;
        createTickController$scanInv = inv;
    }

    @Inject(method = "triggerStockCheck", at = @At("HEAD"))
    private void createTickController$onStockCheck(CallbackInfo ci) {
        // A stock check clears only the Sophisticated lane; fingerprint fields stay until the next
        // server-thread scan.
        createTickController$scanInv = null;
        createTickController$scanSummary = null;
        createTickController$scanKey = null;
    }

    /**
     * Bumping at both entry and exit means a scan recorded before or during a send fails the epoch
     * comparison afterward.
     */
    @Inject(method = "attemptToSend", at = {@At("HEAD"), @At("RETURN")})
    private void createTickController$onPack(List<PackagingRequest> queuedRequests, CallbackInfo ci) {
        PackagerScanEpoch.bumpPackagers((PackagerBlockEntity) (Object) this);
    }

    @Inject(method = "unwrapBox", at = {@At("HEAD"), @At("RETURN")})
    private void createTickController$onUnpack(ItemStack box, boolean simulate, CallbackInfoReturnable<Boolean> ci) {
        // Simulated unpacks change no inventory, so they leave the epoch alone.
        if (!simulate) {
            PackagerScanEpoch.bumpPackagers((PackagerBlockEntity) (Object) this);
        }
    }

}
