/*
 * Adds a per-depot boolean that says whether this depot's items are drawn on the GPU, read by the
 * depot renderer hook to decide whether to skip the CPU render.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.flw.FlwGpuItemsHolder;
import com.example.createtickcontroller.client.replay.BeReplay;
import com.simibubi.create.content.logistics.depot.DepotBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Flag telling whether this depot's items are drawn on the GPU. A change of
 *  the flag notifies {@link BeReplay}. */
@Mixin(value = DepotBlockEntity.class, remap = false)
public abstract class DepotBlockEntityFlwMixin implements FlwGpuItemsHolder {

    /**
     * Volatile so a write on one thread is seen by readers on other threads; it starts false, so
     * the CPU render is never skipped until a caller sets it.
     */
    @Unique private volatile boolean createTickController$gpuItems;

    @Override
    public boolean createTickController$gpuItems() {
        return createTickController$gpuItems;
    }

    @Override
    public void createTickController$setGpuItems(boolean active) {
        // Setting the current value again does nothing, so BeReplay hears only real changes, such
        // as false to true, and not repeated true writes.
        if (createTickController$gpuItems != active) {
            createTickController$gpuItems = active;
            // The cast goes through Object because the compiler cannot see that this mixin becomes
            // a DepotBlockEntity, which is a BlockEntity.
            BeReplay.onRenderFlagChanged((BlockEntity) (Object) this);
        }
    }

}
