/*
 * Adds a per-instance misc GPU items flag to every SmartBlockEntity through the MiscGpuItemsHolder
 * interface. The getter reads the flag, and the setter writes it and notifies BeReplay only when
 * the value actually changes, so repeated sets with the same value cause no replay event.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.flw.MiscGpuItemsHolder;
import com.example.createtickcontroller.client.replay.BeReplay;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Implementação do {@link com.example.createtickcontroller.client.flw.MiscGpuItemsHolder} em todo {@code SmartBlockEntity} (padrão {@link WpaSmartBlockEntityMixin}).
 * {@code setMiscGpuItems} avisa o replay quando a flag muda.
 */
@Mixin(value = SmartBlockEntity.class, remap = false)
public abstract class WpbSmartBlockEntityGpuItemsMixin implements MiscGpuItemsHolder {

    /**
     * Volatile so that a write from one thread is seen by readers on another thread without
     * locking.
     */
    @Unique
    private volatile boolean createTickController$miscGpuItems;

    @Override
    public boolean createTickController$miscGpuItems() {
        return this.createTickController$miscGpuItems;
    }

    @Override
    public void createTickController$setMiscGpuItems(boolean gpuItems) {
        if (this.createTickController$miscGpuItems != gpuItems) {
            this.createTickController$miscGpuItems = gpuItems;
            BeReplay.onRenderFlagChanged((BlockEntity) (Object) this);
        }
    }
}
