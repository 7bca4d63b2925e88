package com.example.createtickcontroller.mixin;

import com.example.createtickcontroller.config.TickControllerConfig;
import com.example.createtickcontroller.profiler.TickProfiler;
import com.example.createtickcontroller.util.BlockDiag;
import com.example.createtickcontroller.util.FrogportVaultSkip;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.logistics.packagePort.frogport.FrogportBlockEntity;

import java.lang.ref.WeakReference;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.items.IItemHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Frogport push observer. Wraps the insertItemStacked calls in tryPushingToAdjacentInventories
 * to count attempts, failures and skips per push, and records timing and target details for
 * diagnostics while the profiler is active.
 *
 * A single, non-stackable item that was returned unchanged by a plain vault arms a skip for that
 * handler: further such inserts into the same handler during the same push return the stack
 * without calling the insert. Any success or partial fill disarms it.
 */
@Mixin(value = FrogportBlockEntity.class, remap = false)
public abstract class FrogportPushMixin implements BlockDiag.FrogportDiag {

    @Shadow private boolean failedLastExport;

    @Unique private IItemHandler createTickController$fullTarget;
    @Unique private long createTickController$pushStart;
    @Unique private int createTickController$curAttempts;
    @Unique private int createTickController$curFails;
    @Unique private int createTickController$curSkipped;
    @Unique private IItemHandler createTickController$curTarget;
    @Unique private long createTickController$dNanos;
    @Unique private int createTickController$dAttempts;
    @Unique private int createTickController$dFails;
    @Unique private int createTickController$dSkipped;
    @Unique private String createTickController$dTarget;
    @Unique private int createTickController$dSlots;
    // weak so the report does not keep the target handler alive
    @Unique private WeakReference<IItemHandler> createTickController$dRef;
    @Unique private long createTickController$dGameTime;

    @Inject(method = "tryPushingToAdjacentInventories", at = @At("HEAD"), require = 0)
    private void createTickController$pushHead(final CallbackInfo ci) {
        // per-push scratch state, read back at RETURN
        this.createTickController$fullTarget = null;
        this.createTickController$curTarget = null;
        this.createTickController$curAttempts = 0;
        this.createTickController$curFails = 0;
        this.createTickController$curSkipped = 0;
        // timing only while the profiler is active
        this.createTickController$pushStart = TickProfiler.isActive() ? System.nanoTime() : 0L;
    }

    /**
     * @reason skips repeated single-item inserts into a plain vault that already refused one,
     *         and counts attempts and failures per push
     */
    @WrapOperation(method = "tryPushingToAdjacentInventories", require = 0, at = @At(
        value = "INVOKE",
        target = "Lnet/neoforged/neoforge/items/ItemHandlerHelper;insertItemStacked(Lnet/neoforged/neoforge/items/IItemHandler;Lnet/minecraft/world/item/ItemStack;Z)Lnet/minecraft/world/item/ItemStack;"))
    private ItemStack createTickController$push(
        final IItemHandler handler, final ItemStack stack, final boolean simulate, final Operation<ItemStack> original) {
        // Overwritten on every insert, so the report names the last handler of the push.
        this.createTickController$curTarget = handler;
        // only real inserts of a single, non-stackable item are eligible for the skip
        boolean single = !simulate && stack != null && stack.getCount() == 1 && stack.getMaxStackSize() == 1;
        // Returns the same stack instance as if refused. It counts as skipped, not as an attempt
        // or failure.
        if (single && handler != null && handler == this.createTickController$fullTarget
            && TickControllerConfig.frogportVaultFullSkip) {
            FrogportVaultSkip.SKIPPED.inc();
            this.createTickController$curSkipped++;
            return stack;
        }
        ItemStack remainder = original.call(handler, stack, simulate);
        // Simulated inserts count as attempts too.
        this.createTickController$curAttempts++;
        // A null or empty remainder means everything went in, so the handler is not full.
        if (remainder == null || remainder.isEmpty()) {
            this.createTickController$fullTarget = null;
            return remainder;
        }
        // Any non-empty remainder is a failure, partial fills included.
        this.createTickController$curFails++;
        // An identity comparison: only the very same instance coming back counts as unchanged. A
        // new stack disarms even with equal contents.
        if (remainder != stack) {
            // the insert changed something - the handler is not known to be full
            this.createTickController$fullTarget = null;
        } else if (single && handler != null && handler != this.createTickController$fullTarget
            && TickControllerConfig.frogportVaultFullSkip) {
            // the stack came back unchanged - arm the skip for plain vaults only
            if (FrogportVaultSkip.isPlainVault(handler)) {
                this.createTickController$fullTarget = handler;
                FrogportVaultSkip.ARMED.inc();
            } else {
                FrogportVaultSkip.NOT_VAULT.inc();
            }
        }
        return remainder;
    }

    @Inject(method = "tryPushingToAdjacentInventories", require = 0, at = @At("RETURN"))
    private void createTickController$pushReturn(final CallbackInfo ci) {
        // Disarmed at every return, so a skip never carries into the next push.
        this.createTickController$fullTarget = null;
        long start = this.createTickController$pushStart;
        IItemHandler target = this.createTickController$curTarget;
        this.createTickController$curTarget = null;
        // start 0 means the profiler was off at HEAD. A null target means no insert ran. Either
        // way the previous report is kept.
        if (start == 0L || target == null)
            return;
        this.createTickController$dNanos = System.nanoTime() - start;
        this.createTickController$dAttempts = this.createTickController$curAttempts;
        this.createTickController$dFails = this.createTickController$curFails;
        this.createTickController$dSkipped = this.createTickController$curSkipped;
        this.createTickController$dTarget = target.getClass().getSimpleName();
        this.createTickController$dSlots = target.getSlots();
        this.createTickController$dRef = new WeakReference<>(target);
        Level level = ((FrogportBlockEntity) (Object) this).getLevel();
        // A null level records game time 0.
        this.createTickController$dGameTime = level == null ? 0L : level.getGameTime();
    }

    /**
     * These return the last profiled push. The values persist until another profiled push replaces
     * them.
     */
    @Override public boolean createTickController$failedLastExport() { return this.failedLastExport; }
    @Override public long createTickController$diagPushNanos() { return this.createTickController$dNanos; }
    @Override public int createTickController$diagAttempts() { return this.createTickController$dAttempts; }
    @Override public int createTickController$diagFails() { return this.createTickController$dFails; }
    @Override public int createTickController$diagSkipped() { return this.createTickController$dSkipped; }
    @Override public String createTickController$diagTarget() { return this.createTickController$dTarget; }
    @Override public int createTickController$diagTargetSlots() { return this.createTickController$dSlots; }
    @Override public WeakReference<IItemHandler> createTickController$diagTargetRef() { return this.createTickController$dRef; }
    @Override public long createTickController$diagPushGameTime() { return this.createTickController$dGameTime; }
}
