// Stand-in for Flywheel's LightUpdatedVisual: a visual relit when its sections' light changes.
package dev.engine_room.flywheel.api.visual;

public interface LightUpdatedVisual extends SectionTrackedVisual {
    void updateLight(float partialTick);
}
