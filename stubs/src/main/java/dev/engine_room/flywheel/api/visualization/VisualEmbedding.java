// Stand-in for Flywheel's VisualEmbedding: a context nested in another one.
package dev.engine_room.flywheel.api.visualization;

public interface VisualEmbedding extends VisualizationContext {
}
