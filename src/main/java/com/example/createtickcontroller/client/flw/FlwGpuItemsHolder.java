package com.example.createtickcontroller.client.flw;

/** Block-entity-side flag marking whether its items are drawn on the GPU path. */
public interface FlwGpuItemsHolder {
    /**
     * Reports the flag last stored through the setter below.
     */
    boolean createTickController$gpuItems();
    void createTickController$setGpuItems(boolean gpuItems);
}
