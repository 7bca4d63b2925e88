package com.example.createtickcontroller.client;

/**
 * Per-visual gate consulted by {@code DynamicVisualThrottle}: whether the
 * visual's {@code beginFrame} should run for the given frame.
 */
public interface DynamicVisualThrottleDuck {
    /**
     * True runs beginFrame for this frame; false skips it.
     */
    boolean ctc$shouldBeginFrame(DynamicVisualThrottle.Frame frame);
}
