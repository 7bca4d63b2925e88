/*
 * Declares two independent on/off flags, one for a machine's paths and one for its bulbs, each
 * read through a getter and set through a matching setter.
 */
package com.example.createtickcontroller.client.flw;

/**
 * Flags telling whether a machine's paths and bulbs are currently drawn on the GPU.
 */
public interface GpuPathHolder {
    /**
     * Paths and bulbs carry separate flags, so either can fall back to the CPU while the other
     * stays on the GPU.
     */
    boolean createTickController$gpuPaths();
    void createTickController$setGpuPaths(boolean onGpu);

    boolean createTickController$gpuBulbs();
    void createTickController$setGpuBulbs(boolean onGpu);
}
