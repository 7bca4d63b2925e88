/*
 * Gives Create's FilteringBehaviour a volatile GPU filter flag through FlwGpuFilterBehaviour. The
 * setter stores a new value only when it differs, then notifies BeReplay with the behaviour's
 * owning block entity rather than the behaviour itself.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.flw.FlwGpuFilterBehaviour;
import com.example.createtickcontroller.client.replay.BeReplay;
import com.simibubi.create.foundation.blockEntity.behaviour.filtering.FilteringBehaviour;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(value = FilteringBehaviour.class, remap = false)
public abstract class FilteringBehaviourFlwMixin implements FlwGpuFilterBehaviour {

    @Unique
    private volatile boolean createTickController$gpuFilter;

    @Override
    public boolean createTickController$gpuFilter() {
        return createTickController$gpuFilter;
    }

    @Override
    public void createTickController$setGpuFilter(boolean v) {
        if (createTickController$gpuFilter != v) {
            createTickController$gpuFilter = v;
            // The owning block entity is passed because onRenderFlagChanged takes a BlockEntity.
            BeReplay.onRenderFlagChanged(((FilteringBehaviour) (Object) this).blockEntity);
        }
    }
}
