package com.example.createtickcontroller.client.flw;

import org.jetbrains.annotations.Nullable;

/**
 * Holder of a GPU chain visual.
 */
public interface ChainGpuHolder {

    /**
     * @return the chain visual, or null when none is set
     */
    @Nullable
    ChainGpuVisual createTickController$gpuChains();

    /**
     * Per its annotation, this accepts null as well as a visual; null means no visual is set.
     */
    void createTickController$setGpuChains(@Nullable ChainGpuVisual chains);
}
