/*
 * Implements GpuPathHolder on Create's factory panel block entity using two added flags, one for
 * paths and one for bulbs. Each setter changes its flag only when the new value differs, then
 * reports this block entity to BeReplay.onRenderFlagChanged. Repeated calls with the same value
 * therefore cause no notification.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.flw.GpuPathHolder;
import com.example.createtickcontroller.client.replay.BeReplay;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Per-panel render-path flags; a change notifies the block entity replay.
 */
@Mixin(value = FactoryPanelBlockEntity.class, remap = false)
public abstract class FactoryPanelBlockEntityFlwMixin implements GpuPathHolder {

    /**
     * volatile makes a write from any thread visible to later reads without locking.
     */
    @Unique
    private volatile boolean createTickController$gpuPaths;
    @Unique
    private volatile boolean createTickController$gpuBulbs;

    @Override
    public boolean createTickController$gpuBulbs() {
        return createTickController$gpuBulbs;
    }

    @Override
    public void createTickController$setGpuBulbs(boolean v) {
        if (createTickController$gpuBulbs != v) {
            createTickController$gpuBulbs = v;
            // The cast through Object compiles because at runtime this object is the
            // FactoryPanelBlockEntity the mixin was applied to.
            BeReplay.onRenderFlagChanged((BlockEntity) (Object) this);
        }
    }

    @Override
    public boolean createTickController$gpuPaths() {
        return createTickController$gpuPaths;
    }

    @Override
    public void createTickController$setGpuPaths(boolean v) {
        if (createTickController$gpuPaths != v) {
            createTickController$gpuPaths = v;
            BeReplay.onRenderFlagChanged((BlockEntity) (Object) this);
        }
    }
}
