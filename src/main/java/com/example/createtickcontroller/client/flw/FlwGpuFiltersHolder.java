/*
 * Declares get/set accessor pairs for per-object state: two boolean flags, a filter visual state,
 * an attach tick and a filter signature, plus a read-only data version.
 */
package com.example.createtickcontroller.client.flw;

public interface FlwGpuFiltersHolder {
    // Filter visual states.
    int NONE = 0, PENDING = 1, ATTACHED = 2, REFUSED = 3, NO_FILTERS = 4;

    boolean createTickController$gpuFilters();
    void createTickController$setGpuFilters(boolean gpuFilters);

    boolean createTickController$gpuHeads();
    void createTickController$setGpuHeads(boolean gpuHeads);

    /**
     * Holds one of the five constants declared above, from NONE (0) to NO_FILTERS (4).
     */
    int createTickController$filterVisualState();
    void createTickController$setFilterVisualState(int state);
    long createTickController$filterAttachTick();
    void createTickController$setFilterAttachTick(long tick);
    /**
     * This interface gives no setter for the data version.
     */
    int createTickController$dataVersion();
    int createTickController$filterSignature();
    void createTickController$setFilterSignature(int signature);
}
