package com.example.createtickcontroller.compat;

/**
 * Accessors injected onto a plot: a monotonic version that is bumped
 * whenever a part of the plot becomes dirty, plus cache slots keyed
 * by that version.
 */
public interface PlotVersionDuck {
    /**
     * Cache entries store this value and stop matching once it changes.
     */
    long createTickController$plotVersion();

    void createTickController$bumpPlotVersion();

    /**
     * Cache slot for the scan entries of the plot.
     */
    Object createTickController$scanEntries();

    void createTickController$setScanEntries(Object entries);

    /**
     * Cache slot for {@link LoconauticsBlockEntityCache}.
     */
    Object createTickController$locoEntry();

    /**
     * Typed as Object so the plot needs no knowledge of the cache's private Entry record.
     */
    void createTickController$setLocoEntry(Object entry);
}
