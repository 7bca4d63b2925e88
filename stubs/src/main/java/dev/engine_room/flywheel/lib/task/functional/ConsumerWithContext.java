// Stand-in for Flywheel's ConsumerWithContext: an action on an object with a context.
package dev.engine_room.flywheel.lib.task.functional;

@FunctionalInterface
public interface ConsumerWithContext<T, C> {
    void accept(T t, C context);
}
