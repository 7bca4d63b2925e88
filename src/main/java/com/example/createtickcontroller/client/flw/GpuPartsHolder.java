/*
 * Implemented by block entities that a parts visual attaches to; the visual raises the flag while
 * its instances hold the pose and clears it on fallback or deletion.
 */
package com.example.createtickcontroller.client.flw;

/**
 * Per-block-entity flag telling whether its parts are drawn on the GPU.
 */
public interface GpuPartsHolder {
    boolean createTickController$gpuParts();

    void createTickController$setGpuParts(boolean gpuParts);
}
