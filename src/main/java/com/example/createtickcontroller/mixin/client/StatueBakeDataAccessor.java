/*
 * Exposes SynchedEntityData's private itemsById array, giving direct access to an entity's synced
 * data items.
 */
package com.example.createtickcontroller.mixin.client;

import net.minecraft.network.syncher.SynchedEntityData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SynchedEntityData.class)
public interface StatueBakeDataAccessor {

    @Accessor("itemsById")
    SynchedEntityData.DataItem<?>[] createTickController$bakeItems();
}
