// Stand-in for Flywheel's ForEachPlan: a plan running an action over supplied objects.
package dev.engine_room.flywheel.lib.task;

public class ForEachPlan<T, C> {
}
