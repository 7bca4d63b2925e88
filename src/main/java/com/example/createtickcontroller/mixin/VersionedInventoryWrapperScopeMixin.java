package com.example.createtickcontroller.mixin;

import com.example.createtickcontroller.util.PackagerStockCoalesce;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.simibubi.create.foundation.blockEntity.behaviour.inventory.VersionedInventoryWrapper;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Marks the {@link VersionedInventoryWrapper} that is being mutated while
 * packager-stock coalescing is active (see {@link PackagerStockCoalesce}).
 *
 * <p>The wrapper carries its own pending targets by object identity; with no
 * pending targets it retains nothing.</p>
 *
 * <p>Before every real mutation each pending target is materialised: inside
 * a change of this same wrapper unconditionally
 * ({@link PackagerStockCoalesce.Target#createTickController$materializeNow}),
 * otherwise only if it is a consumer
 * ({@link PackagerStockCoalesce.Target#createTickController$materializeIfConsumer}).</p>
 *
 * <p>{@code require = 0} on every injection: a missing target is skipped
 * rather than aborting the class transform.</p>
 */
@Mixin(value = VersionedInventoryWrapper.class, remap = false)
public abstract class VersionedInventoryWrapperScopeMixin implements PackagerStockCoalesce.Watched {

    /**
     * One shared empty array, so a wrapper with nothing pending holds no array of its own.
     * Removing the last target returns to this instance.
     */
    @Unique private static final PackagerStockCoalesce.Target[] CTC_NONE = new PackagerStockCoalesce.Target[0];

    /** Pending deferred targets over this wrapper, by identity. Empty ⇒ zero retained. */
    @Unique private volatile PackagerStockCoalesce.Target[] createTickController$pending = CTC_NONE;

    @Override
    public void createTickController$addPending(PackagerStockCoalesce.Target t) {
        // Copy-on-write: a published array is never changed, so readers always iterate a stable
        // snapshot. A target that is already present, compared by identity, is not added again.
        final PackagerStockCoalesce.Target[] cur = createTickController$pending;
        for (PackagerStockCoalesce.Target e : cur) if (e == t) return; // already pending
        // For example, adding C to [A, B] publishes a new array [A, B, C].
        final PackagerStockCoalesce.Target[] next = Arrays.copyOf(cur, cur.length + 1);
        next[cur.length] = t;
        createTickController$pending = next;
    }

    @Override
    public void createTickController$removePending(PackagerStockCoalesce.Target t) {
        // A target that is not present leaves the array unchanged.
        final PackagerStockCoalesce.Target[] cur = createTickController$pending;
        for (int i = 0; i < cur.length; i++) {
            if (cur[i] == t) {
                if (cur.length == 1) { createTickController$pending = CTC_NONE; return; }
                final PackagerStockCoalesce.Target[] next = new PackagerStockCoalesce.Target[cur.length - 1];
                // For example, removing index 1 from [A, B, C] copies A, then C, giving [A, C].
                System.arraycopy(cur, 0, next, 0, i);
                System.arraycopy(cur, i + 1, next, i, cur.length - i - 1);
                createTickController$pending = next;
                return;
            }
        }
    }

    /**
     * Materialises the pending targets before a mutation touches this wrapper:
     * unconditionally when nested inside a change of this wrapper, otherwise
     * only consumer targets.
     */
    @Unique
    private void createTickController$beforeChange() {
        final PackagerStockCoalesce.Target[] pending = createTickController$pending;
        // Fast path: with nothing pending, the nesting check is skipped.
        if (pending.length == 0) return;
        final boolean nested = PackagerStockCoalesce.insideChangeOf(this);
        // This loop iterates the snapshot read above, so targets added or removed during
        // materialisation do not change this pass.
        for (PackagerStockCoalesce.Target t : pending) {
            if (nested) t.createTickController$materializeNow();
            else t.createTickController$materializeIfConsumer();
        }
    }

    /**
     * setStackInSlot runs only the guard. It never records this wrapper in the scope.
     */
    @Inject(method = "setStackInSlot", at = @At("HEAD"), require = 0)
    private void createTickController$beforeSet(final int slot, final ItemStack stack, final CallbackInfo ci) {
        createTickController$beforeChange();
    }

    // Real inserts/extracts also run the guard and, while coalescing is active,
    // record this wrapper as the one being changed for the duration of the call.
    @WrapMethod(method = "insertItem", require = 0)
    private net.minecraft.world.item.ItemStack createTickController$scopeInsert(final int slot, final net.minecraft.world.item.ItemStack stack,
            final boolean simulate, final Operation<net.minecraft.world.item.ItemStack> original) {
        // Simulated calls change nothing, so they skip both the guard and the scope.
        if (simulate) return original.call(slot, stack, simulate);
        createTickController$beforeChange();
        // The guard runs even while coalescing is inactive. The scope is set only when coalescing
        // is active.
        if (!PackagerStockCoalesce.active()) return original.call(slot, stack, simulate);
        final PackagerStockCoalesce.Scope scope = PackagerStockCoalesce.scope();
        final Object prev = scope.wrapper;
        // The previous wrapper is restored in finally. A nested change of another wrapper then
        // hands back to this one, and a throw does not leave this wrapper marked.
        scope.wrapper = this;
        try { return original.call(slot, stack, simulate); } finally { scope.wrapper = prev; }
    }

    /**
     * Same sequence as insertItem: simulate bypass, guard, then scope only while active.
     */
    @WrapMethod(method = "extractItem", require = 0)
    private net.minecraft.world.item.ItemStack createTickController$scopeExtract(final int slot, final int amount,
            final boolean simulate, final Operation<net.minecraft.world.item.ItemStack> original) {
        if (simulate) return original.call(slot, amount, simulate);
        createTickController$beforeChange();
        if (!PackagerStockCoalesce.active()) return original.call(slot, amount, simulate);
        final PackagerStockCoalesce.Scope scope = PackagerStockCoalesce.scope();
        final Object prev = scope.wrapper;
        scope.wrapper = this;
        try { return original.call(slot, amount, simulate); } finally { scope.wrapper = prev; }
    }
}
