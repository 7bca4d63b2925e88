// Stand-in for Create's ProcessingRecipe: a Create machine recipe and its duration.
package com.simibubi.create.content.processing.recipe;

public abstract class ProcessingRecipe<I, P> {
    protected int processingDuration;

    public int getProcessingDuration() {
        return processingDuration;
    }
}
