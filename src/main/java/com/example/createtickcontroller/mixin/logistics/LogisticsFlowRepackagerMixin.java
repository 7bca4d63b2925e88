/*
 * Applies the packager's send and unwrap tracking to repackagers. attemptToSend is snapshotted at
 * HEAD and reported through LogisticsFlows.packed at RETURN, and each unwrapBox result goes to
 * LogisticsFlows.unwrapped. Repackagers are passed as PackagerBlockEntity instances, and
 * submitNewArrivals is not bracketed here. These @Unique fields belong to this mixin alone and are
 * separate from the packager mixin's fields.
 */
package com.example.createtickcontroller.mixin.logistics;

import com.example.createtickcontroller.logistics.LogisticsFlows;
import com.simibubi.create.content.logistics.packager.PackagerBlockEntity;
import com.simibubi.create.content.logistics.packager.PackagingRequest;
import com.simibubi.create.content.logistics.packager.repackager.RepackagerBlockEntity;

import java.util.List;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = RepackagerBlockEntity.class, remap = false)
public abstract class LogisticsFlowRepackagerMixin {

    // Same send snapshot as the packager mixin, taken for repackagers.
    @Unique private ItemStack createTickController$flowHeld;
    @Unique private int createTickController$flowQueue;
    /**
     * Guards the RETURN hook: it reports only after a HEAD snapshot has fully succeeded, and both
     * hooks reset it.
     */
    @Unique private boolean createTickController$flowArmed;

    @Inject(method = "attemptToSend", at = @At("HEAD"), require = 0)
    private void createTickController$flowSendHead(List<PackagingRequest> queuedRequests, CallbackInfo ci) {
        createTickController$flowArmed = false;
        if (!LogisticsFlows.active) return;
        try {
            PackagerBlockEntity self = (PackagerBlockEntity) (Object) this;
            createTickController$flowHeld = self.heldBox;
            // With a null exit queue the snapshot records 0, so packed compares against an empty
            // queue.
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
        createTickController$flowHeld = null;
        // If tracking was switched off during the send, the snapshot is discarded without a
        // report; the held stack has already been released.
        if (!LogisticsFlows.active) return;
        try {
            LogisticsFlows.packed((PackagerBlockEntity) (Object) this, before, createTickController$flowQueue);
        } catch (Throwable t) {
            LogisticsFlows.logOnce(t);
        }
    }

    @Inject(method = "unwrapBox", at = @At("RETURN"), require = 0)
    private void createTickController$flowUnwrap(ItemStack box, boolean simulate,
                                                 CallbackInfoReturnable<Boolean> cir) {
        if (!LogisticsFlows.active) return;
        try {
            // Simulated and failed unwraps are reported too, marked by simulate and by the
            // returned success.
            LogisticsFlows.unwrapped((PackagerBlockEntity) (Object) this, box, simulate,
                    Boolean.TRUE.equals(cir.getReturnValue()));
        } catch (Throwable t) {
            LogisticsFlows.logOnce(t);
        }
    }
}
