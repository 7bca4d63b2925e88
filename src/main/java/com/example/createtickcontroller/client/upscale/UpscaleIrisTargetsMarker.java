package com.example.createtickcontroller.client.upscale;

/**
 * Marker interface for Iris render targets.
 */
public interface UpscaleIrisTargetsMarker {
}
