// Stand-in for Flywheel's ShaderLightVisual: a visual lit by the shader from its sections.
package dev.engine_room.flywheel.api.visual;

public interface ShaderLightVisual extends SectionTrackedVisual {
}
