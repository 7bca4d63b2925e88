package com.example.createtickcontroller.client.upscale;

/**
 * Filter used to upscale the render-scale output.
 */
public enum RenderScaleFilter {
    /**
     * AMD FidelityFX Super Resolution 1.0.
     */
    FSR1,
    /**
     * Plain bilinear filtering.
     */
    BILINEAR
}
