/*
 * Declares one on/off flag, with a getter and setter, recording whether a machine's items are
 * drawn on the GPU.
 */
package com.example.createtickcontroller.client.flw;

/**
 * Flag telling whether a machine's items are currently drawn on the GPU.
 */
public interface MiscGpuItemsHolder {
    /**
     * Separate from the parts and path flags, so items fall back to the CPU independently of them.
     */
    boolean createTickController$miscGpuItems();

    void createTickController$setMiscGpuItems(boolean onGpu);
}
