package com.example.createtickcontroller.mixin;

import com.simibubi.create.foundation.utility.TickBasedCache;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Setter for the private timeout of Create's {@link TickBasedCache}, so the
 * LogisticsManager summary cache lifetime follows the effective tick divisor.
 */
@Mixin(value = TickBasedCache.class, remap = false)
public interface TickBasedCacheAccessor {
    /** @Mutable in case Create declares the field final. */
    @Mutable
    @Accessor(value = "ticksUntilTimeout", remap = false)
    void setTicksUntilTimeout(int ticksUntilTimeout);
}
