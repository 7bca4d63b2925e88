package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.flw.GpuPartsHolder;
import com.example.createtickcontroller.client.replay.BeReplay;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Implementação do {@link GpuPartsHolder} em todo {@code SmartBlockEntity}.
 * {@link #createTickController$setGpuParts} avisa o replay quando a flag muda.
 */
@Mixin(value = SmartBlockEntity.class, remap = false)
public abstract class WpaSmartBlockEntityMixin implements GpuPartsHolder {

    /**
     * Volatile so a thread reading the flag sees the latest write without locking.
     */
    @Unique
    private volatile boolean createTickController$gpuParts;

    @Override
    public boolean createTickController$gpuParts() {
        return this.createTickController$gpuParts;
    }

    @Override
    public void createTickController$setGpuParts(boolean gpuParts) {
        // The replay is notified only on a real change. Setting the same value again triggers
        // nothing.
        if (this.createTickController$gpuParts != gpuParts) {
            this.createTickController$gpuParts = gpuParts;
            // Avisa o replay da mudança da flag de render
            BeReplay.onRenderFlagChanged((BlockEntity) (Object) this);
        }
    }
}
