package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.flw.WpbGpuItemsHolder;
import com.example.createtickcontroller.client.replay.BeReplay;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Implementação do {@link com.example.createtickcontroller.client.flw.WpbGpuItemsHolder} em todo {@code SmartBlockEntity} (padrão {@link WpaSmartBlockEntityMixin}).
 * {@code setWpbGpuItems} avisa o replay quando a flag muda.
 */
@Mixin(value = SmartBlockEntity.class, remap = false)
public abstract class WpbSmartBlockEntityGpuItemsMixin implements WpbGpuItemsHolder {

    /**
     * Kept separate from the gpuParts flag of WpaSmartBlockEntityMixin. Both exist on every
     * SmartBlockEntity, and this one is volatile for cross-thread visibility.
     */
    @Unique
    private volatile boolean createTickController$wpbGpuItems;

    @Override
    public boolean createTickController$wpbGpuItems() {
        return this.createTickController$wpbGpuItems;
    }

    @Override
    public void createTickController$setWpbGpuItems(boolean gpuItems) {
        // As in WpaSmartBlockEntityMixin, the replay is told only on an actual change, so repeated
        // sets of the same value cost nothing.
        if (this.createTickController$wpbGpuItems != gpuItems) {
            this.createTickController$wpbGpuItems = gpuItems;
            BeReplay.onRenderFlagChanged((BlockEntity) (Object) this);
        }
    }
}
