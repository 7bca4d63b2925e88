package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.flw.FlwGpuItemsHolder;
import com.example.createtickcontroller.client.replay.BeReplay;
import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;
import com.simibubi.create.content.processing.basin.BasinBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Holds one flag shared by {@link BasinBlockEntity} and {@link BeltBlockEntity}: "my items are
 * rendered on the GPU". A change of the flag is reported to {@code BeReplay}.
 */
@Mixin(value = {BasinBlockEntity.class, BeltBlockEntity.class}, remap = false)
public abstract class ItemHolderFlwMixin implements FlwGpuItemsHolder {
    // Volatile, so a write is visible to reads on other threads without locking.
    @Unique private volatile boolean createTickController$gpuItems;

    @Override
    public boolean createTickController$gpuItems() {
        return createTickController$gpuItems;
    }

    @Override
    public void createTickController$setGpuItems(boolean gpuItems) {
        // Only a real change reaches BeReplay. Setting the same value again is a no-op. The cast
        // holds because both targets are block entities.
        if (this.createTickController$gpuItems != gpuItems) {
            this.createTickController$gpuItems = gpuItems;
            // Let the replay react to the changed render flag right away.
            BeReplay.onRenderFlagChanged((BlockEntity) (Object) this);
        }
    }
}
