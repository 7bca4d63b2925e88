package com.example.createtickcontroller.compat;

/**
 * Links an object (a sub-level) to its plot.
 */
public interface PlotLinkDuck {
    Object createTickController$linkedPlot();

    /**
     * Records the plot that linkedPlot returns for this object.
     */
    void createTickController$linkPlot(Object plot);
}
