/*
 * Tracks a packager's send, arrival and unwrap activity for LogisticsFlows. At the HEAD of
 * attemptToSend it snapshots the held box and the exit-queue size, and at RETURN it reports them
 * together with the packager. submitNewArrivals is bracketed by arrivalsEnter and arrivalsExit,
 * and each unwrapBox result is reported with its simulate flag and success. Every hook returns
 * early when LogisticsFlows.active is false and passes any throwable to LogisticsFlows.logOnce, so
 * it never reaches the packager.
 */
package com.example.createtickcontroller.mixin.logistics;

import com.example.createtickcontroller.logistics.LogisticsFlows;
import com.simibubi.create.content.logistics.packager.InventorySummary;
import com.simibubi.create.content.logistics.packager.PackagerBlockEntity;
import com.simibubi.create.content.logistics.packager.PackagingRequest;

import java.util.List;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = PackagerBlockEntity.class, remap = false)
public abstract class LogisticsFlowPackagerMixin {

    @Unique private ItemStack createTickController$flowHeld;
    @Unique private int createTickController$flowQueue;
    /**
     * Set only once the HEAD snapshot has completed, so the RETURN hook never reports stale or
     * half-taken values.
     */
    @Unique private boolean createTickController$flowArmed;

    // Snapshot the held box and the exit queue size before the send, so packed() can compare against them.
    @Inject(method = "attemptToSend", at = @At("HEAD"), require = 0)
    private void createTickController$flowSendHead(List<PackagingRequest> queuedRequests, CallbackInfo ci) {
        // Cleared before the active check, so a snapshot left over from an earlier call is never
        // reused while tracking is off.
        createTickController$flowArmed = false;
        if (!LogisticsFlows.active) return;
        try {
            PackagerBlockEntity self = (PackagerBlockEntity) (Object) this;
            createTickController$flowHeld = self.heldBox;
            // A null exit queue counts as 0; with two queued packages the snapshot holds 2.
            createTickController$flowQueue = self.queuedExitingPackages == null ? 0
                    : self.queuedExitingPackages.size();
            createTickController$flowArmed = true;
        } catch (Throwable t) {
            LogisticsFlows.logOnce(t);
        }
    }

    @Inject(method = "attemptToSend", at = @At("RETURN"), require = 0)
    private void createTickController$flowSendReturn(List<PackagingRequest> queuedRequests, CallbackInfo ci) {
        if (!createTickController$flowArmed) return;
        createTickController$flowArmed = false;
        ItemStack before = createTickController$flowHeld;
        // Dropping the reference keeps this stack from carrying over into a later send.
        createTickController$flowHeld = null;
        // Checked again because tracking may have been switched off while attemptToSend ran; in
        // that case the snapshot is discarded without a report.
        if (!LogisticsFlows.active) return;
        try {
            LogisticsFlows.packed((PackagerBlockEntity) (Object) this, before, createTickController$flowQueue);
        } catch (Throwable t) {
            LogisticsFlows.logOnce(t);
        }
    }

    // Bracket submitNewArrivals so LogisticsFlows knows which packager is submitting while it runs.
    @Inject(method = "submitNewArrivals", at = @At("HEAD"), require = 0)
    private void createTickController$flowArrivalsHead(InventorySummary before,
                                                       InventorySummary after, CallbackInfo ci) {
        if (!LogisticsFlows.active) return;
        try {
            LogisticsFlows.arrivalsEnter((PackagerBlockEntity) (Object) this);
        } catch (Throwable t) {
            LogisticsFlows.logOnce(t);
        }
    }

    @Inject(method = "submitNewArrivals", at = @At("RETURN"), require = 0)
    private void createTickController$flowArrivalsReturn(InventorySummary before,
                                                         InventorySummary after, CallbackInfo ci) {
        if (!LogisticsFlows.active) return;
        try {
            LogisticsFlows.arrivalsExit();
        } catch (Throwable t) {
            LogisticsFlows.logOnce(t);
        }
    }

    @Inject(method = "unwrapBox", at = @At("RETURN"), require = 0)
    private void createTickController$flowUnwrap(ItemStack box, boolean simulate,
                                                 CallbackInfoReturnable<Boolean> cir) {
        if (!LogisticsFlows.active) return;
        try {
            // Every return is reported, including simulated and failed unwraps, and LogisticsFlows
            // receives both flags.
            LogisticsFlows.unwrapped((PackagerBlockEntity) (Object) this, box, simulate,
                    Boolean.TRUE.equals(cir.getReturnValue()));
        } catch (Throwable t) {
            LogisticsFlows.logOnce(t);
        }
    }
}
