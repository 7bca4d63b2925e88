package com.example.createtickcontroller.mixin;

import com.example.createtickcontroller.config.TickControllerConfig;
import com.example.createtickcontroller.util.ChainRoutingLazy;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorRoutingTable;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;

import org.apache.commons.lang3.mutable.MutableInt;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lazy per-entry timeouts for {@code ChainConveyorRoutingTable} and the
 * {@link ChainRoutingLazy.Table} implementation.
 *
 * <p>{@code tick()} decrements every entry's timeout with a {@code forEach} and
 * then removes expired entries with {@code removeIf}. Instead, a per-table
 * {@code pending} counter counts the skipped decrements; an entry's true
 * remaining timeout is {@code stored - pending}. While {@code pending} stays
 * below the smallest positive stored timeout ({@code minStored}) nothing can
 * expire, so the decrements are deferred. Once it reaches {@code minStored},
 * or before {@code insert} / {@code advertiseTo} touch a table, the pending
 * decrements are written into the entries ("settled").</p>
 *
 * <p>{@code require=0} on every wrap/inject so a signature change falls back
 * to the original behaviour.</p>
 */
@Mixin(value = ChainConveyorRoutingTable.class, remap = false)
public abstract class ChainRoutingLazyTimeoutsMixin implements ChainRoutingLazy.Table {

    /**
     * The lazy paths apply only when the forEach or removeIf target is this exact list, compared
     * by reference.
     */
    @Shadow public List<ChainConveyorRoutingTable.RoutingTableEntry> entriesByDistance;

    /**
     * This counts decrements not yet written into the entries. The true timeout is stored minus
     * pending: for example, stored 20 with pending 5 means 15 ticks left.
     */
    @Unique private int createTickController$pending;
    /**
     * MAX_VALUE means no positive stored timeout is known, so deferral continues. A value of 0 or
     * less makes the next lazy tick settle, because pending is at least 1 there.
     */
    @Unique private int createTickController$minStored = Integer.MAX_VALUE;

    // === ChainRoutingLazy.Table public surface ===
    @Override public void createTickController$settleTimeouts() {
        // This does nothing and counts nothing when there is no pending work.
        if (createTickController$pending != 0) {
            ChainRoutingLazy.SETTLE_ACCESS.inc();
            createTickController$settle();
        }
    }

    @Override public int createTickController$pendingTimeouts() {
        return createTickController$pending;
    }

    /** Subtract {@code pending} from every entry's timeout, recompute
     * {@code minStored}, clear pending. */
    @Unique private void createTickController$settle() {
        int p = createTickController$pending;
        // Pending is cleared before the loop. After a settle, the stored timeouts are the true
        // timeouts.
        createTickController$pending = 0;
        int min = Integer.MAX_VALUE;
        int n = 0;
        for (var e : entriesByDistance) {
            MutableInt t = e.timeout();
            int v = t.intValue() - p;
            t.setValue(v);
            // Non-positive timeouts are left out of the minimum. Those entries are already expired
            // and are for removeIf to drop.
            if (v > 0 && v < min) min = v;
            n++;
        }
        // The minimum stays MAX_VALUE when the list is empty or has no positive timeout.
        createTickController$minStored = min;
        ChainRoutingLazy.ENTRIES_SETTLED.add(n);
    }

    /** Replace the per-entry timeout decrement loop with the lazy scheme,
     * gated on the config flag and {@link ChainRoutingLazy#lazyAllowed()}. */
    @WrapOperation(
            method = "tick",
            at = @At(value = "INVOKE", target = "Ljava/util/List;forEach(Ljava/util/function/Consumer;)V"),
            require = 0
    )
    private void createTickController$lazyDecrement(List<ChainConveyorRoutingTable.RoutingTableEntry> list,
                                                    Consumer<ChainConveyorRoutingTable.RoutingTableEntry> action,
                                                    Operation<Void> original) {
        // The original forEach runs when the feature is off, when lazy mode is not allowed, or
        // when the target is a different list.
        if (!TickControllerConfig.chainRoutingLazyTimeouts
                || !ChainRoutingLazy.lazyAllowed()
                || list != entriesByDistance) {
            // Eager path: commit any deferred decrements first so the original
            // forEach sees the true timeouts.
            if (createTickController$pending != 0) createTickController$settle();
            original.call(list, action);
            ChainRoutingLazy.ENTRIES_EAGER.add(list.size());
            // Entries were changed; force a settle on the next lazy tick.
            createTickController$minStored = 0;
            return;
        }
        // Example with minStored = 3: ticks 1 and 2 defer with pending 1 and 2. Tick 3 reaches 3,
        // settles by subtracting 3, and the entry reaches 0. removeIf then runs, because settle
        // reset pending to 0.
        int p = ++createTickController$pending;
        if (p >= createTickController$minStored) {
            // Some entry's true timeout has reached 0: commit all deferred
            // decrements (including this tick's) so removeIf sees them.
            ChainRoutingLazy.SETTLE_EXPIRY.inc();
            createTickController$settle();
        } else {
            // No entry can expire yet; defer.
            ChainRoutingLazy.DEFERRED_TICKS.inc();
            ChainRoutingLazy.ENTRIES_DEFERRED.add(list.size());
        }
    }

    /** While decrements are still deferred no entry has expired, so the
     * {@code removeIf} on {@code entriesByDistance} is skipped. */
    @WrapOperation(
            method = "tick",
            at = @At(value = "INVOKE", target = "Ljava/util/List;removeIf(Ljava/util/function/Predicate;)Z"),
            require = 0
    )
    private boolean createTickController$lazyExpire(List<ChainConveyorRoutingTable.RoutingTableEntry> list,
                                                    Predicate<ChainConveyorRoutingTable.RoutingTableEntry> filter,
                                                    Operation<Boolean> original) {
        // This relies on forEach running before removeIf within tick. A settle in the same tick
        // leaves pending at 0, so expired entries are still removed.
        if (createTickController$pending != 0 && list == entriesByDistance) {
            return false;
        }
        return original.call(list, filter);
    }

    // === settle hooks on the mutation entry points ===
    /** {@code insert} mutates the list: settle first, then lower
     * {@code minStored} to the new entry's timeout if smaller. */
    @Inject(method = "insert", at = @At("HEAD"), require = 0)
    private void createTickController$beforeInsert(ChainConveyorRoutingTable.RoutingTableEntry entry, CallbackInfo ci) {
        if (createTickController$pending != 0) {
            ChainRoutingLazy.SETTLE_ACCESS.inc();
            createTickController$settle();
        }
        // This runs after the settle, so pending is 0 and stored equals true. A null entry or a
        // null timeout leaves minStored unchanged. A non-positive timeout forces a settle on the
        // next lazy tick.
        if (entry != null && entry.timeout() != null) {
            int v = entry.timeout().intValue();
            if (v < createTickController$minStored) createTickController$minStored = v;
        }
    }

    /** Settle the other table's pending decrements before advertising to it. */
    @Inject(method = "advertiseTo", at = @At("HEAD"), require = 0)
    private void createTickController$beforeAdvertise(BlockPos connection, ChainConveyorRoutingTable otherTable, CallbackInfo ci) {
        // Only the other table is settled here. This table's own pending decrements stay deferred.
        if (otherTable != null) {
            ((ChainRoutingLazy.Table) otherTable).createTickController$settleTimeouts();
        }
    }
}
