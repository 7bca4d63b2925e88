package com.example.createtickcontroller.client.flw;

import org.jetbrains.annotations.Nullable;

/**
 * Access to the GPU cog-chain visual stored on a cogwheel chain block entity.
 */
public interface CogChainGpuHolder {
    /**
     * Null is allowed both ways, so callers must check the getter's result.
     */
    @Nullable
    CogChainGpuVisual createTickController$gpuCogChain();

    void createTickController$setGpuCogChain(@Nullable CogChainGpuVisual visual);
}
