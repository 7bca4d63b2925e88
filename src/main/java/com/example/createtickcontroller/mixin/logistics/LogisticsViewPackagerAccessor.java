/*
 * Exposes a packager's availableItems inventory summary through a getter that Mixin generates;
 * callers cast a PackagerBlockEntity to this interface to read it.
 */
package com.example.createtickcontroller.mixin.logistics;

import com.simibubi.create.content.logistics.packager.InventorySummary;
import com.simibubi.create.content.logistics.packager.PackagerBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = PackagerBlockEntity.class, remap = false)
public interface LogisticsViewPackagerAccessor {

    @Accessor(value = "availableItems", remap = false)
    InventorySummary createTickController$viewAvailableItems();
}
