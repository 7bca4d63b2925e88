/*
 * Gives Sophisticated's cached failed-insert inventory handler its own version counter through the
 * CtcVersioned interface. Nothing in this mixin bumps it, so it changes only when some caller
 * invokes bump. @Pseudo lets the mixin be declared even though the target class is not on the
 * build classpath.
 */
package com.example.createtickcontroller.mixin;

import com.example.createtickcontroller.util.CtcVersioned;

import java.util.concurrent.atomic.AtomicLong;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;

/**
 * Adds a version counter to the cached failed-insert inventory handler.
 */
@Pseudo
@Mixin(
    targets = "net.p3pp3rf1y.sophisticatedcore.inventory.CachedFailedInsertInventoryHandler",
    remap = false)
public abstract class SophisticatedFailedInsertEpochMixin implements CtcVersioned {

    @Unique
    private final AtomicLong createTickController$packEpoch = new AtomicLong();

    @Override
    public long createTickController$version() {
        AtomicLong v = this.createTickController$packEpoch;
        // The field is null only if it is read before its initializer has run, such as from the
        // target's super constructor. In that case the version reads as 0 and bump does nothing.
        return v == null ? 0L : v.get();
    }

    @Override
    public void createTickController$bump() {
        AtomicLong v = this.createTickController$packEpoch;
        if (v != null) v.incrementAndGet();
    }
}
