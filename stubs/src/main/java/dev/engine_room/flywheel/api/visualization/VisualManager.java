// Stand-in for Flywheel's VisualManager: the queue of one kind of visualized object.
package dev.engine_room.flywheel.api.visualization;

public interface VisualManager<T> {
    void queueAdd(T obj);

    void queueRemove(T obj);

    void queueUpdate(T obj);
}
